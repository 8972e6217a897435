/*
 * Passes every jOOQ-meta Database call unchanged to the instance returned by delegate(). A
 * subclass therefore overrides only the methods whose behaviour it wants to change and inherits
 * forwarding for the rest. No state is kept here: each forwarded call asks delegate() again, and
 * whatever that method returns at that moment receives the call. Setters and getters both go to
 * the delegate, so configuration written through the wrapper is read back from the delegate, not
 * from a field of this class. Because the class is abstract and package-private, its subclasses
 * must live in this package.
 */
package beldetia.jchem.database.jooq;

import java.sql.Connection;
import java.util.List;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.util.ArrayDefinition;
import org.jooq.util.CheckConstraintDefinition;
import org.jooq.util.Database;
import org.jooq.util.Definition;
import org.jooq.util.EnumDefinition;
import org.jooq.util.ForeignKeyDefinition;
import org.jooq.util.IdentityDefinition;
import org.jooq.util.PackageDefinition;
import org.jooq.util.Relations;
import org.jooq.util.RoutineDefinition;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.SequenceDefinition;
import org.jooq.util.TableDefinition;
import org.jooq.util.UDTDefinition;
import org.jooq.util.UniqueKeyDefinition;
import org.jooq.util.jaxb.CustomType;
import org.jooq.util.jaxb.EnumType;
import org.jooq.util.jaxb.ForcedType;
import org.jooq.util.jaxb.Schema;

/**
 * Every override is a one-line forward with no checks or conversions. Null arguments, exceptions
 * and returned collections pass through exactly as the delegate produces them.
 */
abstract class ForwardingDatabase implements Database {

    /**
     * Called again on every forwarded invocation. Returning the same object each time keeps a
     * value set through one call, such as the connection or the configured schemata, visible to
     * later calls; a varying result would split that state across instances.
     */
    protected abstract Database delegate();

    /**
     * The metadata reads (schemata, relations and the per-schema object lists below) are all
     * answered by the delegate's own reading of the database.
     */
    @Override public List<SchemaDefinition> getSchemata() { return delegate().getSchemata(); }
    @Override public SchemaDefinition getSchema(String name) { return delegate().getSchema(name); }
    @Override public Relations getRelations() { return delegate().getRelations(); }
    @Override public List<SequenceDefinition> getSequences(SchemaDefinition schema) { return delegate().getSequences(schema); }
    @Override public List<IdentityDefinition> getIdentities(SchemaDefinition schema) { return delegate().getIdentities(schema); }
    @Override public List<UniqueKeyDefinition> getUniqueKeys(SchemaDefinition schema) { return delegate().getUniqueKeys(schema); }
    @Override public List<ForeignKeyDefinition> getForeignKeys(SchemaDefinition schema) { return delegate().getForeignKeys(schema); }
    @Override public List<CheckConstraintDefinition> getCheckConstraints(SchemaDefinition schema) { return delegate().getCheckConstraints(schema); }
    @Override public List<TableDefinition> getTables(SchemaDefinition schema) { return delegate().getTables(schema); }
    @Override public TableDefinition getTable(SchemaDefinition schema, String name) { return delegate().getTable(schema, name); }
    /**
     * The ignoreCase overloads for tables, enums, UDTs and arrays pass the flag along untouched,
     * so case-insensitive matching is whatever the delegate implements.
     */
    @Override public TableDefinition getTable(SchemaDefinition schema, String name, boolean ignoreCase) { return delegate().getTable(schema, name, ignoreCase); }
    @Override public List<EnumDefinition> getEnums(SchemaDefinition schema) { return delegate().getEnums(schema); }
    @Override public EnumDefinition getEnum(SchemaDefinition schema, String name) { return delegate().getEnum(schema, name); }
    @Override public EnumDefinition getEnum(SchemaDefinition schema, String name, boolean ignoreCase) { return delegate().getEnum(schema, name, ignoreCase); }
    @Override public List<UDTDefinition> getUDTs(SchemaDefinition schema) { return delegate().getUDTs(schema); }
    @Override public UDTDefinition getUDT(SchemaDefinition schema, String name) { return delegate().getUDT(schema, name); }
    @Override public UDTDefinition getUDT(SchemaDefinition schema, String name, boolean ignoreCase) { return delegate().getUDT(schema, name, ignoreCase); }
    @Override public List<ArrayDefinition> getArrays(SchemaDefinition schema) { return delegate().getArrays(schema); }
    @Override public ArrayDefinition getArray(SchemaDefinition schema, String name) { return delegate().getArray(schema, name); }
    @Override public ArrayDefinition getArray(SchemaDefinition schema, String name, boolean ignoreCase) { return delegate().getArray(schema, name, ignoreCase); }
    @Override public List<RoutineDefinition> getRoutines(SchemaDefinition schema) { return delegate().getRoutines(schema); }
    @Override public List<PackageDefinition> getPackages(SchemaDefinition schema) { return delegate().getPackages(schema); }
    /**
     * The connection is stored only in the delegate, so getConnection returns what was set here
     * only while delegate() keeps returning the same instance.
     */
    @Override public void setConnection(Connection connection) { delegate().setConnection(connection); }
    @Override public Connection getConnection() { return delegate().getConnection(); }
    /**
     * Schema mapping and configured-schema setup are forwarded too; the list given to
     * setConfiguredSchemata is handed over as is, with no copy made here.
     */
    @Override public List<String> getInputSchemata() { return delegate().getInputSchemata(); }
    @Override public String getOutputSchema(String inputSchema) { return delegate().getOutputSchema(inputSchema); }
    @Override public void setConfiguredSchemata(List<Schema> schemata) { delegate().setConfiguredSchemata(schemata); }
    /**
     * Include, exclude and record version and timestamp field patterns are String arrays passed by
     * reference in both directions; this class makes no defensive copy.
     */
    @Override public void setExcludes(String[] excludes) { delegate().setExcludes(excludes); }
    @Override public String[] getExcludes() { return delegate().getExcludes(); }
    @Override public void setIncludes(String[] includes) { delegate().setIncludes(includes); }
    @Override public String[] getIncludes() { return delegate().getIncludes(); }
    @Override public void setRecordVersionFields(String[] recordVersionFields) { delegate().setRecordVersionFields(recordVersionFields); }
    @Override public String[] getRecordVersionFields() { return delegate().getRecordVersionFields(); }
    @Override public void setRecordTimestampFields(String[] recordTimestampFields) { delegate().setRecordTimestampFields(recordTimestampFields); }
    @Override public String[] getRecordTimestampFields() { return delegate().getRecordTimestampFields(); }
    /**
     * Custom, enum and forced type configuration; getConfiguredForcedType asks the delegate which
     * forced type applies to the given definition.
     */
    @Override public void setConfiguredCustomTypes(List<CustomType> types) { delegate().setConfiguredCustomTypes(types); }
    @Override public List<CustomType> getConfiguredCustomTypes() { return delegate().getConfiguredCustomTypes(); }
    @Override public CustomType getConfiguredCustomType(String name) { return delegate().getConfiguredCustomType(name); }
    @Override public void setConfiguredEnumTypes(List<EnumType> types) { delegate().setConfiguredEnumTypes(types); }
    @Override public List<EnumType> getConfiguredEnumTypes() { return delegate().getConfiguredEnumTypes(); }
    @Override public void setConfiguredForcedTypes(List<ForcedType> types) { delegate().setConfiguredForcedTypes(types); }
    @Override public List<ForcedType> getConfiguredForcedTypes() { return delegate().getConfiguredForcedTypes(); }
    @Override public ForcedType getConfiguredForcedType(Definition definition) { return delegate().getConfiguredForcedType(definition); }
    /**
     * The dialect and the DSLContext from create() both come from the delegate, so SQL built
     * through the wrapper follows the delegate's dialect.
     */
    @Override public SQLDialect getDialect() { return delegate().getDialect(); }
    @Override public DSLContext create() { return delegate().create(); }
    @Override public boolean isArrayType(String dataType) { return delegate().isArrayType(dataType); }
    /**
     * The unsigned-type and date-as-timestamp flags live only in the delegate, and each setter and
     * getter pair writes and reads the same value there.
     */
    @Override public void setSupportsUnsignedTypes(boolean supportsUnsignedTypes) { delegate().setSupportsUnsignedTypes(supportsUnsignedTypes); }
    @Override public boolean supportsUnsignedTypes() { return delegate().supportsUnsignedTypes(); }
    @Override public void setDateAsTimestamp(boolean dateAsTimestamp) { delegate().setDateAsTimestamp(dateAsTimestamp); }
    @Override public boolean dateAsTimestamp() { return delegate().dateAsTimestamp(); }
}
