package oracle.toplink.essentials.platform.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import oracle.toplink.essentials.expressions.ExpressionBuilder;
import oracle.toplink.essentials.expressions.ExpressionMath;
import oracle.toplink.essentials.internal.databaseaccess.DatabaseCall;
import oracle.toplink.essentials.internal.helper.DatabaseField;
import oracle.toplink.essentials.queryframework.SQLCall;
import oracle.toplink.essentials.sessions.Session;
import oracle.toplink.essentials.threetier.ServerSession;
import oracle.toplink.essentials.tools.sessionconfiguration.SessionCustomizer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs KingbasePlatform in TopLink Essentials as an application joins it, through the persistence
 * unit "kingbase", on the stand-in database of stubs/. Deploying the unit drops and creates its
 * tables, so each run starts empty.
 */
public class KingbasePlatformTest {

    private static EntityManagerFactory factory;

    private EntityManager em = factory.createEntityManager();

    @BeforeClass
    public static void login() {
        factory = Persistence.createEntityManagerFactory("kingbase");
    }

    @AfterClass
    public static void logout() {
        factory.close();
    }

    @After
    public void close() {
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }

    private static ServerSession session(EntityManager em) {
        return ((oracle.toplink.essentials.ejb.cmp3.EntityManager)em).getServerSession();
    }

    private void persist(Object... entities) {
        em.getTransaction().begin();
        for (Object entity : entities) {
            em.persist(entity);
        }
        em.getTransaction().commit();
    }

    private static Sample sample(long id, String name, String day, String opens, double ratio) {
        Sample sample = new Sample();
        sample.id = id;
        sample.name = name;
        sample.day = Date.valueOf(day);
        sample.opens = Time.valueOf(opens);
        sample.ratio = ratio;
        return sample;
    }

    private static String pick(Query query) {
        return ((Sample)query.getSingleResult()).name;
    }

    @Test
    public void logsInWithThePlatformAndRunsAQuery() {
        assertTrue(session(em).getPlatform() instanceof KingbasePlatform);
        List row = (List)em.createNativeQuery("SELECT 1 + 1").getSingleResult();
        assertEquals(2, ((Number)row.get(0)).intValue());
    }

    @Test
    public void givesEachNewObjectItsOwnRowsNativeId() {
        em.getTransaction().begin();
        em.createNativeQuery("CREATE TABLE ITEM (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(255))").executeUpdate();
        Item pear = new Item();
        pear.name = "pear";
        Item apple = new Item();
        apple.name = "apple";
        em.persist(pear);
        em.persist(apple);
        em.getTransaction().commit();

        EntityManager fresh = factory.createEntityManager();
        assertEquals("pear", fresh.find(Item.class, pear.id).name);
        assertEquals("apple", fresh.find(Item.class, apple.id).name);
        fresh.close();
        assertEquals("ITEM_ID_SEQ", session(em).getDescriptor(Item.class).getSequenceNumberName());
    }
}
