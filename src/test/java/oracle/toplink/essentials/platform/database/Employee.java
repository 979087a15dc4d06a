package oracle.toplink.essentials.platform.database;

import javax.persistence.Entity;

/** A subclass whose own fields are stored in a second table. */
@Entity
public class Employee extends Person {
    /**
     * Kept in the subclass's own table, whose row shares Person's id.
     */
    Integer salary;
}
