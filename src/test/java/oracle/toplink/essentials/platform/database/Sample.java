package oracle.toplink.essentials.platform.database;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Version;

/** An entity with a field of each Java type that the platform gives a column type. */
@Entity
public class Sample {
    /**
     * No generation: every test picks its own id so rows never collide.
     */
    @Id
    Long id;
    Boolean flag;
    byte[] data;
    BigDecimal amount;
    String name;
    Double ratio;
    Character grade;
    Short level;
    Integer quantity;
    Date day;
    Time opens;
    Timestamp stamp;
    /**
     * TopLink sets this on each write; KingbasePlatformTest expects the server's microseconds in
     * it.
     */
    @Version
    Timestamp version;
}
