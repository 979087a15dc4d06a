package oracle.toplink.essentials.platform.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs KingbasePlatform in TopLink Essentials as an application joins it, through the persistence
 * unit "kingbase", on the stand-in database of stubs/.
 */
public class KingbasePlatformTest {

    private static EntityManagerFactory factory;

    @BeforeClass
    public static void login() {
        factory = Persistence.createEntityManagerFactory("kingbase");
    }

    @AfterClass
    public static void logout() {
        factory.close();
    }

    @Test
    public void logsInWithThePlatformAndRunsAQuery() {
        EntityManager em = factory.createEntityManager();
        try {
            assertTrue(((oracle.toplink.essentials.ejb.cmp3.EntityManager)em).getServerSession()
                    .getPlatform() instanceof KingbasePlatform);
            List row = (List)em.createNativeQuery("SELECT 1 + 1").getSingleResult();
            assertEquals(2, ((Number)row.get(0)).intValue());
        } finally {
            em.close();
        }
    }
}
