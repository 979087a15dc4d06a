package oracle.toplink.essentials.platform.database;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/** The root of a hierarchy stored in one table per class. */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public class Person {
    /**
     * Assigned by hand; a subclass row shares this key with its Person row.
     */
    @Id
    Long id;
    String name;
}
