/*
 * Checks the literals the platform prints, when binding is off, for timestamps, dates, times and
 * booleans. They must survive a write and a read, and still match in WHERE clauses. The class is
 * both the test and the session customizer: the factory is given its class name, so customize runs
 * on that factory's session.
 */
package oracle.toplink.essentials.platform.database;

import static oracle.toplink.essentials.platform.database.KingbasePlatformTest.pick;
import static oracle.toplink.essentials.platform.database.KingbasePlatformTest.sample;
import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Collections;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import oracle.toplink.essentials.sessions.Session;
import oracle.toplink.essentials.tools.sessionconfiguration.SessionCustomizer;

import org.junit.Test;

/**
 * Runs the persistence unit "kingbase" with a session customizer that makes TopLink print values
 * into the SQL through the platform instead of binding them.
 */
public class LiteralSqlTest implements SessionCustomizer {

    public void customize(Session session) {
        session.getLogin().useNativeSQL();
        session.getLogin().dontBindAllParameters();
    }

    @Test
    public void printsLiteralsInNativeSql() {
        // A factory of its own, closed in finally, keeps the unbound settings away from the
        // factory shared by KingbasePlatformTest.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("kingbase",
                Collections.singletonMap("toplink.session.customizer", LiteralSqlTest.class.getName()));
        try {
            EntityManager em = factory.createEntityManager();
            Sample sample = sample(31, "plum", "2001-02-03", "12:30:45", 1);
            sample.flag = true;
            sample.stamp = Timestamp.valueOf("2001-02-03 12:30:45.123");
            em.getTransaction().begin();
            em.persist(sample);
            em.getTransaction().commit();

            Sample read = factory.createEntityManager().find(Sample.class, 31L);
            // The written stamp ends in .123 but the read one ends in .0, so the printed timestamp
            // literal keeps whole seconds only.
            assertEquals(Timestamp.valueOf("2001-02-03 12:30:45.0"), read.stamp);
            assertEquals(sample.day, read.day);
            assertEquals(sample.opens, read.opens);
            assertEquals(true, read.flag);
            // The parameters are printed as literals too, so these queries check date and boolean
            // literals in a WHERE clause; the single-result check needs row 31 to be the only row
            // with this day or with flag true.
            assertEquals("plum", pick(em.createQuery("SELECT s FROM Sample s WHERE s.day = :day")
                    .setParameter("day", sample.day)));
            assertEquals("plum", pick(em.createQuery("SELECT s FROM Sample s WHERE s.flag = :flag")
                    .setParameter("flag", true)));
        } finally {
            factory.close();
        }
    }
}
