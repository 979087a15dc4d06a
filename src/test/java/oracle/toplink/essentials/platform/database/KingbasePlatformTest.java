/*
 * Exercises KingbasePlatform through JPA and TopLink calls and checks the results against the
 * database. One EntityManagerFactory is opened before any test and closed after all of them. Each
 * test instance takes its own EntityManager from that factory, and close() rolls it back and shuts
 * it. Tests write through persist or their own transactions, then read back through a second
 * EntityManager from the same factory. The helpers sample and pick are shared with LiteralSqlTest,
 * and session() reaches TopLink's ServerSession so tests can check the platform and descriptors
 * directly.
 */
package oracle.toplink.essentials.platform.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import oracle.toplink.essentials.exceptions.DatabaseException;
import oracle.toplink.essentials.expressions.ExpressionBuilder;
import oracle.toplink.essentials.expressions.ExpressionMath;
import oracle.toplink.essentials.internal.databaseaccess.DatabaseCall;
import oracle.toplink.essentials.internal.helper.DatabaseField;
import oracle.toplink.essentials.queryframework.SQLCall;
import oracle.toplink.essentials.threetier.ServerSession;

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
        // A test can leave its transaction open, either by failing before commit or on purpose, as
        // locksTheRowItReadsForUpdate does to hold its row lock; rolling back here discards
        // uncommitted writes and releases such locks before the next test.
        if (em.getTransaction().isActive()) {
            em.getTransaction().rollback();
        }
        em.close();
    }

    private ServerSession session() {
        // The cast holds only because the factory hands out TopLink's own EntityManager, whose
        // ServerSession exposes the platform and the descriptors.
        return ((oracle.toplink.essentials.ejb.cmp3.EntityManager)em).getServerSession();
    }

    /**
     * All given entities are committed in one transaction; if persist or commit throws, any
     * transaction left active is rolled back by close().
     */
    private void persist(Object... entities) {
        em.getTransaction().begin();
        for (Object entity : entities) {
            em.persist(entity);
        }
        em.getTransaction().commit();
    }

    /**
     * The day must read like 2024-02-29 and opens like 12:30:45, or valueOf throws
     * IllegalArgumentException; fields not set here stay null, and the version is left for TopLink
     * to fill.
     */
    static Sample sample(long id, String name, String day, String opens, double ratio) {
        Sample sample = new Sample();
        sample.id = id;
        sample.name = name;
        sample.day = Date.valueOf(day);
        sample.opens = Time.valueOf(opens);
        sample.ratio = ratio;
        return sample;
    }

    /**
     * getSingleResult throws when no row or more than one row matches, so each call also asserts
     * that exactly one Sample matched.
     */
    static String pick(Query query) {
        return ((Sample)query.getSingleResult()).name;
    }

    @Test
    public void logsInWithThePlatformAndRunsAQuery() {
        assertTrue(session().getPlatform() instanceof KingbasePlatform);
        // The native query's row comes back as a List of column values, so the sum is read from
        // its first element.
        List row = (List)em.createNativeQuery("SELECT 1 + 1").getSingleResult();
        assertEquals(2, ((Number)row.get(0)).intValue());
    }

    @Test
    public void givesEachNewObjectItsOwnRowsNativeId() {
        em.getTransaction().begin();
        // BIGSERIAL makes the database assign ID on each insert; the last assertion checks that
        // TopLink names that sequence ITEM_ID_SEQ, from the table name, the column name and SEQ.
        em.createNativeQuery("CREATE TABLE ITEM (ID BIGSERIAL PRIMARY KEY, NAME VARCHAR(255))").executeUpdate();
        Item pear = new Item();
        pear.name = "pear";
        Item apple = new Item();
        apple.name = "apple";
        em.persist(pear);
        em.persist(apple);
        em.getTransaction().commit();

        // Finding both items by the ids they were given shows each object received its own row's
        // id; with one id shared, one find would return the other's name.
        EntityManager fresh = factory.createEntityManager();
        assertEquals("pear", fresh.find(Item.class, pear.id).name);
        assertEquals("apple", fresh.find(Item.class, apple.id).name);
        fresh.close();
        assertEquals("ITEM_ID_SEQ", session().getDescriptor(Item.class).getSequenceNumberName());
    }

    @Test
    public void generatesTheSchemaWithThePlatformsColumnTypes() throws Exception {
        // The DDL script is read from target/createDDL.jdbc relative to the working directory.
        String script = new String(Files.readAllBytes(Paths.get("target", "createDDL.jdbc")), "UTF-8");
        // Each entry is matched as a substring of the script, so the last entry passes only if
        // some table declares its ID as BIGINT IDENTITY.
        String[] columns = {"ID BIGINT NOT NULL", "FLAG BOOLEAN", "DATA BYTEA", "AMOUNT NUMERIC(38)",
            "NAME VARCHAR(255)", "RATIO FLOAT", "GRADE CHAR(1)", "LEVEL SMALLINT", "QUANTITY INTEGER",
            "DAY DATE", "OPENS TIME", "STAMP TIMESTAMP", "ID BIGINT IDENTITY NOT NULL"};
        for (String column : columns) {
            assertTrue(column, script.contains(column));
        }
        // Fails unless the table without identity was created in the database.
        em.createNativeQuery("SELECT COUNT(*) FROM SAMPLE").getSingleResult();
    }

    @Test
    public void storesAndReadsEachTypeWithBoundValues() {
        // 2024-02-29 is a leap day, and (byte)0xff is -1, so the array includes a negative byte.
        Sample sample = sample(21, "pear", "2024-02-29", "12:30:45", 0.5);
        sample.flag = true;
        sample.data = new byte[] {1, 2, (byte)0xff};
        // Twenty digits exceed the range of a long (about 9.2e18), so the value must travel as a
        // decimal.
        sample.amount = new BigDecimal("12345678901234567890");
        sample.grade = 'A';
        sample.level = 7;
        sample.quantity = 42;
        sample.stamp = Timestamp.valueOf("2024-02-29 12:30:45.123");
        persist(sample);

        Sample read = factory.createEntityManager().find(Sample.class, 21L);
        assertEquals(true, read.flag);
        assertArrayEquals(sample.data, read.data);
        assertEquals(sample.amount, read.amount);
        assertEquals("pear", read.name);
        // 0.5 is exact in binary, so a delta of 0 still passes when the column is a binary float.
        assertEquals(0.5, read.ratio, 0);
        assertEquals((Character)'A', read.grade);
        assertEquals((Short)(short)7, read.level);
        assertEquals((Integer)42, read.quantity);
        assertEquals(sample.day, read.day);
        assertEquals(sample.opens, read.opens);
        assertEquals(sample.stamp, read.stamp);
    }

    @Test
    public void printsFunctionsAndOperatorsThatPickTheRightRows() {
        em.getTransaction().begin();
        // Rows left by other tests would make the single-result picks ambiguous, so the table is
        // emptied first, in the same transaction as the inserts.
        em.createQuery("DELETE FROM Sample s").executeUpdate();
        em.persist(sample(41, "pear", "2000-01-15", "00:00:00", 0.25));
        em.persist(sample(42, "apple", "2999-06-30", "23:59:59", 2));
        em.getTransaction().commit();

        // LOCATE worked through: 'ea' starts at 2 in "pear"; from position 3, "apple" has its
        // second p at 3, while "pear" has no p there and gives 0.
        assertEquals("pear", pick(em.createQuery("SELECT s FROM Sample s WHERE CONCAT(s.name, 's') = 'pears'")));
        assertEquals("pear", pick(em.createQuery("SELECT s FROM Sample s WHERE LOCATE('ea', s.name) = 2")));
        assertEquals("apple", pick(em.createQuery("SELECT s FROM Sample s WHERE LOCATE('p', s.name, 3) = 3")));
        // Only pear's day of 2000 lies before today; apple's day of 2999 lies after it.
        assertEquals("pear", pick(em.createQuery("SELECT s FROM Sample s WHERE s.day < CURRENT_DATE")));
        // The one second of the day when 23:59:59 is past too is left out.
        assertEquals("pear", pick(em.createQuery("SELECT s FROM Sample s WHERE s.opens < CURRENT_TIME")));

        oracle.toplink.essentials.ejb.cmp3.EntityManager topLink = (oracle.toplink.essentials.ejb.cmp3.EntityManager)em;
        ExpressionBuilder s = new ExpressionBuilder();
        assertEquals("pear", pick(topLink.createQuery(s.get("name").ifNull("pear").isNull(), Sample.class)));
        // Truncating to the month turns 2000-01-15 into 2000-01-01 but 2999-06-30 into 2999-06-01,
        // so only pear matches.
        assertEquals("pear", pick(topLink.createQuery(
                s.get("day").truncateDate("MM").equal(Date.valueOf("2000-01-01")), Sample.class)));
        // atan2(0.25, 1) is about 0.245 and atan2(2, 1) is about 1.107, so only apple's ratio
        // passes the test against 1.
        assertEquals("apple", pick(topLink.createQuery(
                ExpressionMath.atan2(s.get("ratio"), 1).greaterThan(1), Sample.class)));
        assertEquals("apple", pick(topLink.createQuery(s.get("day").dateName("YYYY").equal("2999"), Sample.class)));
    }

    @Test
    public void takesVersionsFromTheServersTime() {
        Sample fig = sample(51, "fig", "2020-01-01", "08:00:00", 1);
        Sample kiwi = sample(52, "kiwi", "2020-01-01", "08:00:00", 1);
        // Two separate commits give two separately stamped versions.
        persist(fig);
        persist(kiwi);
        // Only the server's NOW() gives microseconds; a time taken in Java stops at milliseconds.
        // Two versions keep a server time that falls on a whole millisecond from failing the test.
        assertTrue(fig.version.getNanos() % 1000000 != 0 || kiwi.version.getNanos() % 1000000 != 0);
    }

    @Test
    public void locksTheRowItReadsForUpdate() {
        // The row is committed before the locking transaction begins, so the lock is taken on a
        // stored row.
        persist(sample(61, "lime", "2020-01-01", "08:00:00", 1));
        String select = "SELECT s FROM Sample s WHERE s.id = 61";
        em.getTransaction().begin();
        // The Lock hint reads with a row lock held until em's transaction ends; that transaction
        // is left open here, and close() rolls it back.
        assertEquals("lime", pick(em.createQuery(select).setHint("toplink.pessimistic-lock", "Lock")));

        EntityManager other = factory.createEntityManager();
        other.getTransaction().begin();
        try {
            // LockNoWait makes this read fail at once on a held row instead of waiting for the
            // first transaction.
            other.createQuery(select).setHint("toplink.pessimistic-lock", "LockNoWait").getResultList();
            fail("the row was not locked");
        } catch (DatabaseException expected) {
            // lock_not_available: the first read holds the row.
            assertEquals("55P03", ((SQLException)expected.getInternalException()).getSQLState());
        } finally {
            // Rolling back and closing in finally frees the second EntityManager even when fail
            // throws.
            other.getTransaction().rollback();
            other.close();
        }
    }

    @Test
    public void updatesAJoinedSubclassThroughGlobalTemporaryTables() {
        Employee employee = new Employee();
        employee.id = 71L;
        employee.name = "Alexander";
        employee.salary = 4;
        persist(employee);

        em.getTransaction().begin();
        // Both SET items see the old row: LENGTH("Alexander") is 9, and SUBSTRING of the first 4
        // characters gives "Alex". Salary and name sit in different tables of the joined
        // hierarchy, so one statement updates both.
        assertEquals(1, em.createQuery(
                "UPDATE Employee e SET e.salary = LENGTH(e.name), e.name = SUBSTRING(e.name, 1, e.salary)").executeUpdate());
        em.getTransaction().commit();
        Employee read = factory.createEntityManager().find(Employee.class, 71L);
        assertEquals((Integer)9, read.salary);
        assertEquals("Alex", read.name);
    }

    @Test
    public void buildsACallWithReturning() {
        Vector fields = new Vector();
        fields.add(new DatabaseField("A"));
        fields.add(new DatabaseField("B"));
        DatabaseCall call = session().getPlatform().buildCallWithReturning(
                new SQLCall("INSERT INTO T (C) VALUES (1)"), fields);
        // The insert is wrapped in a BEGIN … END block with RETURNING, one ? per field in the
        // order of the vector, and each ? is registered as an OUT parameter.
        assertEquals("BEGIN INSERT INTO T (C) VALUES (1) RETURNING A, B INTO ?, ?; END;", call.getSQLString());
        assertEquals(Arrays.asList(DatabaseCall.OUT, DatabaseCall.OUT), call.getParameterTypes());
    }

    @Test
    public void findsTablesInTheCatalog() {
        ServerSession session = session();
        KingbasePlatform platform = (KingbasePlatform)session.getPlatform();
        // Names are passed as SQL string literals with their quotes, and a null schema applies no
        // schema filter. 'sampl' finds nothing but 'sampl%' finds the table, so the name is
        // matched as a pattern. The system table pg_class is not returned.
        assertEquals(1, platform.getNativeTableInfo("'sample'", null, session).size());
        assertEquals(0, platform.getNativeTableInfo("'sampl'", null, session).size());
        assertEquals(1, platform.getNativeTableInfo("'sampl%'", null, session).size());
        assertEquals(1, platform.getNativeTableInfo("'sample'", "'kingbase'", session).size());
        assertEquals(0, platform.getNativeTableInfo("'sample'", "'postgres'", session).size());
        assertEquals(0, platform.getNativeTableInfo("'pg_class'", null, session).size());
    }
}
