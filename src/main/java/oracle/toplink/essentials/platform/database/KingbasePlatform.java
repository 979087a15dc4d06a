package oracle.toplink.essentials.platform.database;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.toplink.essentials.descriptors.ClassDescriptor;
import oracle.toplink.essentials.exceptions.ValidationException;
import oracle.toplink.essentials.expressions.ExpressionOperator;
import oracle.toplink.essentials.internal.databaseaccess.DatabaseCall;
import oracle.toplink.essentials.internal.databaseaccess.FieldTypeDefinition;
import oracle.toplink.essentials.internal.expressions.RelationExpression;
import oracle.toplink.essentials.internal.helper.DatabaseField;
import oracle.toplink.essentials.internal.helper.Helper;
import oracle.toplink.essentials.internal.sessions.AbstractSession;
import oracle.toplink.essentials.queryframework.SQLCall;
import oracle.toplink.essentials.queryframework.ValueReadQuery;
import oracle.toplink.essentials.sequencing.DefaultSequence;
import oracle.toplink.essentials.sequencing.NativeSequence;
import oracle.toplink.essentials.sequencing.Sequence;
import oracle.toplink.essentials.sessions.DatabaseSession;

public class KingbasePlatform extends DatabasePlatform {

    /**
     *  Overides the default implementation
     * @param  writer
     * @param  value The value to be printed out as a boolean
     * @throws  java.io.IOException
     */
    protected void appendBoolean(Boolean value, Writer writer) throws IOException {
        // Booleans are written as the quoted strings '1' and '0', not as TRUE or FALSE.
        if (value.booleanValue()) {
            writer.write("'1'");
        } else {
            writer.write("'0'");
        }
    }

    /**
     *  INTERNAL: Print Byte Array in the hex format
     */
    protected void appendByteArray(byte[] bytes, Writer writer) throws IOException {
        // Hex text inside quotes is used only for native SQL; otherwise the inherited form is
        // written.
        if (usesNativeSQL()) {
            writer.write('\'');
            Helper.writeHexString(bytes, writer);
            writer.write('\'');
        } else {
            super.appendByteArray(bytes, writer);
        }
    }

    /**
     *  INTERNAL: Print date will be using following format: to_date('YYYY-MM-DD')
     */
    protected void appendDate(java.sql.Date date, Writer writer) throws IOException {
        if (usesNativeSQL()) {
            writer.write("to_date('");
            // The pattern passed to to_date must match what Helper.printDate produces, so both
            // sides change together.
            writer.write(Helper.printDate(date));
            writer.write("','YYYY-MM-DD')");
        } else {
            super.appendDate(date, writer);
        }
    }

    /**
     *  INTERNAL: Print time will be using following format: to_timestamp('hh24:mi:ss')
     */
    protected void appendTime(java.sql.Time time, Writer writer) throws IOException {
        if (usesNativeSQL()) {
            writer.write("to_timestamp('");
            writer.write(Helper.printTime(time));
            // The time goes through to_timestamp with a time-only pattern.
            writer.write("','hh24:mi:ss')");
        } else {
            super.appendTime(time, writer);
        }
    }

    /**
     *  INTERNAL: Print timestamp will be using following format: to_timestamp('yyyy-mm-dd hh24:mi:ss')
     */
    protected void appendTimestamp(java.sql.Timestamp timestamp, Writer writer) throws IOException {
        if (usesNativeSQL()) {
            writer.write("to_timestamp('");
            // Nanoseconds are dropped because the pattern has no fractional-second part;
            // 12:30:45.123 is sent as 12:30:45.
            writer.write(Helper.printTimestampWithoutNanos(timestamp));
            writer.write("','yyyy-mm-dd hh24:mi:ss')");
        } else {
            super.appendTimestamp(timestamp, writer);
        }
    }

    /**
     * INTERNAL:
     * Returns ATAN2 operator for the normal TOPLink expression framework.
     */
    public ExpressionOperator atan2Operator() {
        return ExpressionOperator.simpleTwoArgumentFunction(ExpressionOperator.Atan2, "ATAN2");
    }


    /**
     * Create the default operators used on the platform
     */
    protected void initializePlatformOperators() {
        // Inherited operators are registered first so the additions below override any entry with
        // the same selector.
        super.initializePlatformOperators();
        addOperator(ExpressionOperator.simpleLogicalNoParens(ExpressionOperator.Concat, "||"));
        addOperator(ExpressionOperator.simpleTwoArgumentFunction(ExpressionOperator.Nvl, "NULLIF"));
        addOperator(todayOperator());
        addOperator(currentDateOperator());
        addOperator(currentTimeOperator());
        addOperator(ExpressionOperator.truncateDate());
        addOperator(atan2Operator());
        addOperator(ExpressionOperator.oracleDateName());
        // Both locate forms print as INSTR; this one takes two arguments, the next one three.
        addOperator(operatorLocate());
        addOperator(operatorLocate2());
    }

    /**
     *  Returns a query that obtains the timestamp from the server
     */
    public ValueReadQuery getTimestampQuery() {
        // The query is built on first use and then reused for every later call.
        if (timestampQuery == null) {
            timestampQuery = new ValueReadQuery();
            timestampQuery.setSQLString("SELECT NOW()");
        }
        return timestampQuery;
    }

    public String getInOutputProcedureToken() {
        return "INOUT";
    }

    public boolean supportsNativeSequenceNumbers() {
        return true;
    }

    public boolean supportsSelectForUpdateNoWait() {
        return true;
    }

    /**
     * Values are read after the insert, so the identity or sequence default fills the key before
     * it is fetched.
     */
    public boolean shouldNativeSequenceAcquireValueAfterInsert() {
        return true;
    }

    public ValueReadQuery buildSelectQueryForNativeSequence(String sequenceName, Integer size) {
        ValueReadQuery valReadQuery = new ValueReadQuery();
        // The sequence name is placed inside quotes as given; the size argument plays no part, as
        // the query reads the value that the insert just took from the sequence in this session.
        valReadQuery.setSQLString("select currval('" + sequenceName + "')");
        return valReadQuery;
    }

    /**
     * Print the identity clause on the column for create table SQL.
     */
    public void printFieldIdentityClause(Writer writer) throws ValidationException {
        try {
            // A write failure is turned into a ValidationException because this method cannot
            // throw IOException.
            writer.write(" IDENTITY");
        } catch (IOException ioException) {
            throw ValidationException.fileError(ioException);
        }
    }

    /**
     *  This method is used to map our field types properly
     * @return    An hashtable containing the fields
     */
    protected Hashtable buildFieldTypes() {
        Hashtable fieldTypeMapping = new Hashtable();

        fieldTypeMapping.put(Boolean.class, new FieldTypeDefinition("BIT", false));
        fieldTypeMapping.put(Byte.class, new FieldTypeDefinition("TINYINT", false));
        fieldTypeMapping.put(Long.class, new FieldTypeDefinition("BIGINT", false));
        fieldTypeMapping.put(BigInteger.class, new FieldTypeDefinition("BIGINT", false));
        fieldTypeMapping.put(Byte[].class, new FieldTypeDefinition("BYTEA"));
        fieldTypeMapping.put(byte[].class, new FieldTypeDefinition("BYTEA"));
        fieldTypeMapping.put(Character[].class, new FieldTypeDefinition("TEXT"));
        fieldTypeMapping.put(char[].class, new FieldTypeDefinition("TEXT"));
        fieldTypeMapping.put(Character.class, new FieldTypeDefinition("CHAR", 1));
        fieldTypeMapping.put(BigDecimal.class, new FieldTypeDefinition("DECIMAL", 38));
        fieldTypeMapping.put(Number.class, new FieldTypeDefinition("DECIMAL", 38));
        // A later put replaces the earlier entry for the same key, so BigDecimal and Number map to
        // NUMERIC(38), not DECIMAL.
        fieldTypeMapping.put(BigDecimal.class, new FieldTypeDefinition("NUMERIC", 38));
        fieldTypeMapping.put(Number.class, new FieldTypeDefinition("NUMERIC", 38));
        fieldTypeMapping.put(Integer.class, new FieldTypeDefinition("INTEGER", false));
        fieldTypeMapping.put(Short.class, new FieldTypeDefinition("SMALLINT", false));
        fieldTypeMapping.put(Float.class, new FieldTypeDefinition("FLOAT"));
        fieldTypeMapping.put(Double.class, new FieldTypeDefinition("FLOAT", false));
        // This replaces the BIT entry above, so Boolean columns are created as BOOLEAN.
        fieldTypeMapping.put(Boolean.class, new FieldTypeDefinition("BOOLEAN", false));
        fieldTypeMapping.put(String.class, new FieldTypeDefinition("VARCHAR", 255));
        fieldTypeMapping.put(Date.class, new FieldTypeDefinition("DATE", false));
        fieldTypeMapping.put(Time.class, new FieldTypeDefinition("TIME", false));
        fieldTypeMapping.put(Timestamp.class, new FieldTypeDefinition("TIMESTAMP", false));

        return fieldTypeMapping;
    }

    /**
     * Returns true if Global Temporary Tables are supported
     */
    @Override
    public boolean supportsGlobalTempTables() {
        return true;
    }

    /**
     * Returns "CREATE GLOBAL TEMPORARY TABLE "
     * Subclasses may override to return create GLOBAL TEMP statements specific to their platorms.
     */
    @Override
    protected String getCreateTempTableSqlPrefix() {
        // The trailing space lets the table name follow directly.
        return "CREATE GLOBAL TEMPORARY TABLE ";
    }

    /**
     *  Init the classTypes table to know how to cook our data
     * @return    A Hashtable table representing our ClassTypes
     */
    protected Hashtable buildClassTypes() {
        // The inherited mapping is extended, not replaced, so these type names are added to the
        // default ones.
        Hashtable<String, Class> classTypeMapping = super.buildClassTypes();

        classTypeMapping.put("BLOB", Blob.class);
        classTypeMapping.put("CLOB", Clob.class);
        classTypeMapping.put("XML", SQLXML.class);

        return classTypeMapping;
    }

    public DatabaseCall buildCallWithReturning(SQLCall call, Vector fieldsForReturnSet) {
        SQLCall returnCall = new SQLCall();
        // Set original call params
        returnCall.setParameters(call.getParameters());
        returnCall.setParameterTypes(call.getParameterTypes());

        Writer writer = new CharArrayWriter(200);
        try {
            // BEGIN
            writer.write("BEGIN ");
            // Print original SQL call
            writer.write(call.getSQLString());
            writer.write(" RETURNING ");
            // Returned field names are comma-separated with no trailing comma; an empty vector
            // leaves "RETURNING  INTO" with nothing after either keyword.
            for (int i = 0; i < fieldsForReturnSet.size(); i++) {
                writer.write(((DatabaseField)fieldsForReturnSet.elementAt(i)).getName());
                if (i + 1 < fieldsForReturnSet.size()) {
                    writer.write(", ");
                }
            }
            writer.write(" INTO ");
            for (int j = 0; j < fieldsForReturnSet.size(); j++) {
                // Each out-parameter is appended in the same order as the names above, so the Nth
                // returned column fills the Nth output slot.
                returnCall.appendOut(writer, (DatabaseField)fieldsForReturnSet.elementAt(j));
                if (j + 1 < fieldsForReturnSet.size()) {
                    writer.write(", ");
                }
            }
            writer.write("; END;");
            // The call's text is set only after the whole block is written; an IOException leaves
            // returnCall without query text and is rethrown as a ValidationException.
            returnCall.setQueryString(writer.toString());
        } catch (IOException e) {
            throw ValidationException.fileError(e);
        }
        return returnCall;
    }


    public boolean canBuildCallWithReturning() {
        return true;
    }

    public String getBatchBeginString() {
        // Batched statements are wrapped between this and getBatchEndString as one BEGIN ... END;
        // block.
        return "BEGIN ";
    }

    public String getBatchEndString() {
        return "END;";
    }

    /**
     * This method obtains table information from the native catalog.
     */
    public Vector getNativeTableInfo(String tableName, String tableOwner, AbstractSession session) {
        // Rows from SYS_CATALOG and INFORMATION_SCHEMA are always excluded, whatever filters
        // follow.
        String sqlStatement =
                "SELECT * FROM SYS_TABLES WHERE SCHEMANAME NOT IN ('SYS_CATALOG', 'INFORMATION_SCHEMA')";

        if (tableName != null) {
            if (tableName.indexOf('%') != -1) {
                // A '%' anywhere in the name switches to LIKE matching; the value is appended as
                // given, so it must already carry its own quotes.
                sqlStatement += " AND TABLENAME LIKE " + tableName;
            } else {
                sqlStatement += " AND TABLENAME = " + tableName;
            }
        }

        if (tableOwner != null) {
            if (tableOwner.indexOf('%') != -1) {
                // Owner matching follows the same rule as the table name: LIKE when it holds '%',
                // equality otherwise.
                sqlStatement += " AND TABLEOWNER LIKE " + tableOwner;
            } else {
                sqlStatement += " AND TABLEOWNER = " + tableOwner;
            }
        }
        SQLCall call = new SQLCall(sqlStatement);
        return session.executeSelectingCall(call);
    }

    public String getSelectForUpdateString() {
        return " FOR UPDATE";
    }

    protected ExpressionOperator operatorLocate() {
        ExpressionOperator operator = new ExpressionOperator();
        operator.setSelector(ExpressionOperator.Locate);
        Vector v = new Vector(3);
        v.addElement("INSTR(");
        v.addElement(", ");
        v.addElement(")");
        operator.printsAs(v);
        operator.bePrefix();
        operator.setNodeClass(RelationExpression.class);
        return operator;
    }

    protected ExpressionOperator operatorLocate2() {
        ExpressionOperator operator = new ExpressionOperator();
        operator.setSelector(ExpressionOperator.Locate2);
        // Four print pieces give three arguments, the third being the start position: INSTR(a, b,
        // c).
        Vector v = new Vector(4);
        v.addElement("INSTR(");
        v.addElement(", ");
        v.addElement(", ");
        v.addElement(")");
        operator.printsAs(v);
        operator.bePrefix();
        operator.setNodeClass(RelationExpression.class);
        return operator;
    }

    /**
     * INTERNAL:
     * Returns TODAY operator for Kingbase.
     */
    protected ExpressionOperator todayOperator() {
        return ExpressionOperator.simpleFunctionNoParentheses(ExpressionOperator.Today, "CURRENT_DATE");
    }

    /**
     * INTERNAL:
     * Returns CURRENT DATE operator for Kingbase.
     */
    protected ExpressionOperator currentDateOperator() {
        // Unlike todayOperator, this wraps CURRENT_DATE in TO_DATE.
        return ExpressionOperator.simpleFunctionNoParentheses(ExpressionOperator.CurrentDate, "TO_DATE(CURRENT_DATE)");
    }

    /**
     * INTERNAL:
     * Returns CURRENT TIME operator for Kingbase.
     */
    protected ExpressionOperator currentTimeOperator() {
        return ExpressionOperator.simpleFunctionNoParentheses(ExpressionOperator.CurrentTime, "CURRENT_TIME");
    }

    /**
     * INTERNAL:
     * Returns the number of characters allowed in a Kingbase field (column) name.
     */
    public int getMaxFieldNameSize() {
        // Names longer than 63 characters are cut to this size when fields are named.
        return 63;
    }

    /**
     * INTERNAL:
     * Allows the unusual syntax for Kingbase PROCEDUREs to be printed correctly.
     */
    public String getProcedureCallHeader() {
        // Procedures are called with EXECUTE followed by the call text.
        return "EXECUTE ";
    }

    public String getAssignmentString() {
        // Assignments in generated blocks use ":=".
        return ":= ";
    }

    /**
     * Outer joins are printed in the platform's own syntax instead of JDBC escape syntax.
     */
    public boolean shouldUseJDBCOuterJoinSyntax() {
        return false;
    }

    /**
     * INTERNAL
     * Delegates to the default implementation.
     */
    protected void setPrimitiveParameterValue(PreparedStatement statement, int index, Object value) throws SQLException {
        // Behaviour is the same as the parent's; the override only marks the hook for this
        // platform.
        super.setPrimitiveParameterValue(statement, index, value);
    }

    /**
     * INTERNAL:
     * Return the Kingbase specific name for this sequence: TABLENAME_FIELDNAME_SEQ.
     * @param qualifiedTableName can be a qualified table name : owner.table
     */
    protected String getDBSequenceName(String qualifiedTableName, String name) {
        StringBuffer dbSeqName = new StringBuffer(qualifiedTableName);
        dbSeqName.append("_").
                append(name).
                append("_SEQ");
        return dbSeqName.toString();
    }

    /**
     * INTERNAL:
     * Set the proper native sequence name for use with Kingbase.
     * The proper format is -- TABLENAME_FIELDNAME_SEQ.
     * The previous format is using the sessions default sequence name.
     */
    public void platformSpecificSequencingInitialization(DatabaseSession session) {
        Boolean isDefaultSequenceNative = null;
        Iterator descriptors = session.getProject().getDescriptors().values().iterator();
        HashSet oldSequenceNames = new HashSet();
        while (descriptors.hasNext()) {
            String DBSeqName = null;
            ClassDescriptor desc = (ClassDescriptor)descriptors.next();
            if (desc.usesSequenceNumbers()) {
                String sequenceName = desc.getSequenceNumberName();
                Sequence sequence = getSequence(sequenceName);
                // Native when the descriptor's sequence is absent or a DefaultSequence and the
                // platform default is a NativeSequence, or when it is itself a NativeSequence; the
                // default check runs at most once and is cached in isDefaultSequenceNative.
                boolean isSequenceNative = ((sequence == null || sequence instanceof DefaultSequence) &&
                        (isDefaultSequenceNative == null ? (isDefaultSequenceNative = new Boolean(getDefaultSequence() instanceof NativeSequence)).booleanValue() :
                        isDefaultSequenceNative.booleanValue())) || sequence instanceof NativeSequence;
                if (isSequenceNative) {
                    // Only the first table of the descriptor names the sequence, so a table ORDERS
                    // with field ID gives ORDERS_ID_SEQ, and a qualified table keeps its owner
                    // prefix.
                    DBSeqName = getDBSequenceName(desc.getTables().firstElement().getQualifiedName(),
                                                  desc.getSequenceNumberField().getName());
                    // Update seq number name only if it's default;
                    if (!sequenceName.equals(DBSeqName)) {
                        // The descriptor is repointed before the sequence is cloned, so it reads
                        // from the new name even when no descriptor-specific sequence exists and
                        // the platform default serves it.
                        desc.setSequenceNumberName(DBSeqName);
                        if (sequence != null) {
                            // For descriptor specific native sequence add to the project separatelly.
                            sequence = (Sequence)sequence.clone();
                            sequence.setName(DBSeqName);
                            addSequence(sequence);
                            // Old names are collected rather than removed here, because several
                            // descriptors may share one sequence name and each still needs
                            // getSequence to find it during this loop.
                            oldSequenceNames.add(sequenceName);
                        }
                    }
                }
            }
        }
        // Remove sequences with old names.
        Iterator i = oldSequenceNames.iterator();
        while (i.hasNext()) {
            removeSequence((String)i.next());
        }
    }

}
