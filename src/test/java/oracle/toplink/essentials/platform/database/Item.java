package oracle.toplink.essentials.platform.database;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/** An entity whose id is native: the database fills it on insert. */
@Entity
@Table(name = "ITEM")
public class Item {
    /**
     * With IDENTITY the id stays null until the insert runs, so read it only after commit.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    Long id;
    String name;
}
