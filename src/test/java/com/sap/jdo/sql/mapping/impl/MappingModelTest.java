package com.sap.jdo.sql.mapping.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.virtual.VirtualColumn;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingModel;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.pc.Box;

import example.Example;
import example.rel.Boss;
import example.rel.Contact;
import example.rel.Dept;
import example.rel.Emp;
import example.rel.Proj;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import javax.jdo.JDOFatalUserException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mapping of the classes of example.rel (example/rel.map): read against H2, against an XML
 * catalog, rendered and read back; and forward mapping, derived for Item and Box (mapping/pc).
 */
class MappingModelTest {

    private static final String URL = "jdbc:h2:mem:mappingmodel;DB_CLOSE_DELAY=-1";
    private static final String MAPPING_PREFIX = "com.sap.jdo.sql.mapping.";

    @TempDir
    Path tmp;

    @BeforeAll
    static void createTables() throws Exception {
        Example.createTables(URL, "example/rel.sql");
    }

    /** Models are cached per Properties, so each test names its own. */
    private static Properties props(String model, String... keyValues) {
        Properties p = new Properties();
        p.setProperty("test.model", model);
        p.setProperty("javax.jdo.option.ConnectionDriverName", "org.h2.Driver");
        p.setProperty("javax.jdo.option.ConnectionURL", URL);
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    private static MappingRelationship relationship(MappingClass mc, String field) {
        return mc.getField(field).getMappingRelationship();
    }

    private static int[] keyTypes(MappingRelationship r) {
        return Arrays.stream(r.getMappingKeys()).mapToInt(MappingKey::getKeyType).toArray();
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }

    /** Found as rel.map, parsed against the H2 tables and checked deeply; keys by relationship kind. */
    @Test
    void mappingFileIsParsedAndChecked() {
        MappingModel mm = MappingModelImpl.getRuntimeMappingModelImpl(props("runtime", MAPPING_PREFIX + "checkConsistencyDeep", "true"));
        MappingClass boss = mm.getMappingClass(Boss.class, true);
        MappingClass emp = mm.getMappingClass(Emp.class, true);
        assertSame(emp, boss.getMappingRootClass());
        assertSame(emp.getMappingDiscriminator(), boss.getMappingDiscriminator());
        assertEquals("KIND", emp.getMappingDiscriminator().getColumns()[0].getName());

        // reference: foreign key in the owner's row, in place only when forced (not in the fetch group)
        MappingRelationship mentor = relationship(boss, "mentor");
        assertArrayEquals(new int[] {MappingKey.SINGLEFOREIGNKEY_THISSIDE}, keyTypes(mentor));
        assertEquals(MappingRelationship.MAPPINGFOREIGNKEYTHISSIDE, mentor.getRelationshipType());
        assertNull(mentor.getMappingDoubleKeys());
        assertFalse(mentor.isInPlace(false));
        assertTrue(mentor.isInPlace(true));
        assertEquals(Emp.class, mentor.getReferredType());

        // join table: foreign keys to the owner and to the element, count column in the join table
        MappingRelationship members = relationship(mm.getMappingClass(Proj.class, true), "members");
        assertEquals(MappingRelationship.DOUBLEFOREIGNKEY, members.getKeyType());
        assertNull(members.getMappingSingleKey());
        assertArrayEquals(new int[] {MappingKey.DOUBLEFOREIGNKEY_PART1, MappingKey.DOUBLEFOREIGNKEY_PART2}, keyTypes(members));
        assertEquals(MappingRelationship.MAPPINGFOREIGNKEYFOREIGNKEY, members.getRelationshipType());
        assertEquals("PROJ_EMP", members.getCountColumn().getTable().getName());
        assertFalse(members.isInPlace(true));

        // interface reference and collection of interfaces
        MappingRelationship contact = relationship(emp, "contact");
        assertArrayEquals(new int[] {MappingKey.SINGLEINTERFACEKEY_THISSIDE}, keyTypes(contact));
        assertEquals(MappingRelationship.MAPPINGINTERFACEKEY, contact.getRelationshipType());
        MappingRelationship items = relationship(mm.getMappingClass(Dept.class, true), "items");
        assertArrayEquals(new int[] {MappingKey.DOUBLEFOREIGNKEY_PART1, MappingKey.DOUBLEINTERFACEKEY_PART2}, keyTypes(items));
        assertEquals(MappingRelationship.MAPPINGFOREIGNKEYINTERFACEKEY, items.getRelationshipType());
        assertEquals(Contact.class, items.getReferredType());
    }

    /** A missing column fails the parse; a column of the wrong type fails the check. */
    @Test
    void badMappingsAreReported() throws Exception {
        String map = read(Paths.get(getClass().getResource("/example/rel.map").toURI()));
        Path missing = tmp.resolve("missing.map");
        Files.write(missing, map.replace("\"NAME\" table=\"EMP\"", "\"NOPE\" table=\"EMP\"").getBytes(StandardCharsets.UTF_8));
        MappingModel mm = MappingModelImpl.getRuntimeMappingModelImpl(props("missing"));
        JDOFatalUserException e = assertThrows(JDOFatalUserException.class, () -> mm.parse(missing.toString()));
        assertEquals("column NOPE in table EMP not found in catalog", e.getMessage());

        Path wrongType = tmp.resolve("wrongtype.map");
        Files.write(wrongType, map.replace("\"NAME\" table=\"EMP\"", "\"BONUS\" table=\"EMP\"").getBytes(StandardCharsets.UTF_8));
        MappingModel mm2 = MappingModelImpl.getRuntimeMappingModelImpl(props("wrongtype"));
        mm2.parse(wrongType.toString());
        e = assertThrows(JDOFatalUserException.class, () -> mm2.getMappingClass(Emp.class, true));
        assertTrue(e.getCause().getMessage().contains("Can't map Java type class java.lang.String to INTEGER"), e.getCause().getMessage());
    }

    /** A parsed model written out and parsed into a new model gives the same classes and the same file. */
    @Test
    void renderedModelReadsBack() throws Exception {
        MappingModel mm = MappingModelImpl.getRuntimeMappingModelImpl(props("render"));
        mm.getMappingClass(Boss.class, true);
        Path first = tmp.resolve("first.map");
        mm.render(first.toString());
        MappingModel copy = MappingModelImpl.getRuntimeMappingModelImpl(props("copy"));
        copy.parse(first.toString());
        assertEquals(6, copy.getMappingClasses().length);
        assertNotNull(copy.getMappingClass(Emp.class.getClassLoader(), Boss.class.getName()));
        Path second = tmp.resolve("second.map");
        copy.render(second.toString());
        assertEquals(read(first), read(second));
    }

    /**
     * Forward mapping on the virtual catalog derives tables, columns, types and keys from the JDO
     * metadata; each class is checked once it is derived, and close() writes the mapping file.
     */
    @Test
    void forwardMappingDerivesTablesColumnsAndKeys() throws Exception {
        Path first = tmp.resolve("forward.map");
        Properties p = new Properties();
        p.setProperty(MAPPING_PREFIX + "forwardMapping", "true");
        p.setProperty(MAPPING_PREFIX + "createMappingFile", "true");
        p.setProperty(MAPPING_PREFIX + "mappingFileName", first.toString());
        MappingModel mm = MappingModelImpl.getVirtualMappingModel(p);
        MappingClass box = mm.getMappingClass(Box.class);
        MappingClass item = box.getMappingRootClass();

        Column id = item.getField("id").getColumns()[0];
        assertEquals("ITEM.ID", id.getTable().getName() + "." + id.getName());
        assertEquals(Types.INTEGER, id.getJdbcType());
        assertTrue(id.isPrimaryKey() && !id.isNullable());
        Column discriminator = item.getMappingDiscriminator().getColumns()[0];
        assertEquals("CLASSDISCRIMINATOR", discriminator.getName());
        assertEquals(Types.VARCHAR, discriminator.getJdbcType());
        assertEquals("SIZE", box.getField("size").getColumns()[0].getName());

        MappingRelationship holder = relationship(box, "holder");
        Column holderId = box.getField("holder").getColumns()[0];
        assertEquals("HOLDERID", holderId.getName());
        assertEquals(Types.INTEGER, holderId.getJdbcType());
        assertSame(id, ((MappingForeignKey) holder.getMappingSingleKey()).getForeignKey().getPKColumnForFKColumn(holderId));

        // collection of items: back pointer and count column in the element's table
        MappingRelationship related = relationship(item, "related");
        assertArrayEquals(new int[] {MappingKey.SINGLEFOREIGNKEY_OTHERSIDE}, keyTypes(related));
        assertEquals("RELATEDID", ((MappingForeignKey) related.getMappingSingleKey()).getForeignKey().getForeignKeyColumns()[0].getName());
        assertEquals("ITEM.RELATEDCOUNT", related.getCountColumn().getTable().getName() + "." + related.getCountColumn().getName());
        assertEquals(Types.INTEGER, related.getCountColumn().getJdbcType());

        // collection of Objects: join table with owner key, count and interface key
        MappingRelationship notes = relationship(box, "notes");
        assertArrayEquals(new int[] {MappingKey.DOUBLEFOREIGNKEY_PART1, MappingKey.DOUBLEINTERFACEKEY_PART2}, keyTypes(notes));
        assertEquals("BOX2.NOTESCOUNT", notes.getCountColumn().getTable().getName() + "." + notes.getCountColumn().getName());
        MappingInterfaceKey notesKey = (MappingInterfaceKey) notes.getMappingDoubleKeys()[1];
        assertEquals(Types.BLOB, notesKey.getSerializedDataColumn().getJdbcType());
        assertEquals(Types.VARCHAR, ((MappingInterfaceKey) relationship(item, "note").getMappingSingleKey()).getReferenceColumn().getJdbcType());

        // the relationships pass the deep checks too, also Emp's, whose key has a column in each of
        // its two tables (nicknames in a table of their own) and whose foreign keys point at one
        MappingClass emp = mm.getMappingClass(Emp.class);
        assertEquals(2, emp.getField("id").getColumns().length);
        // Boss's discriminator in the root table, whatever the order of Emp's tables in a fresh model
        for (int i = 0; i < 4; i++) {
            Properties fresh = new Properties();
            fresh.setProperty(MAPPING_PREFIX + "forwardMapping", "true");
            fresh.setProperty("test.model", "fresh " + i);
            MappingModel f = MappingModelImpl.getVirtualMappingModel(fresh);
            f.getMappingClass(Emp.class);
            assertEquals("EMP", f.getMappingClass(Boss.class).getMappingDiscriminator().getColumns()[0].getTable().getName());
        }
        for (MappingClass mc : new MappingClass[] {item, box, emp}) {
            for (MappingField f : mc.getMappingRelationshipFields()) {
                MappingModelChecker.checkMappingRelationship(f.getMappingRelationship());
            }
        }

        // written by close() and read into a new virtual model it renders the same, jdbc-types included
        ((VirtualColumn) notesKey.getSerializedDataColumn()).setSize(4096);
        mm.close();
        Properties copyProps = new Properties();
        copyProps.setProperty("test.model", "virtual copy");
        MappingModel copy = MappingModelImpl.getVirtualMappingModel(copyProps);
        copy.parse(first.toString());
        Path second = tmp.resolve("copy.map");
        copy.render(second.toString());
        assertEquals(read(first), read(second));
        assertTrue(read(first).contains("<jdbc-type name=\"BLOB\" length=\"4096\""));
    }

    /** The same mapping file checked against the XML catalog file. */
    @Test
    void mappingChecksAgainstXmlCatalog() throws Exception {
        Properties p = new Properties();
        p.setProperty(MAPPING_PREFIX + "catalogPath", Paths.get(getClass().getResource("/com/sap/jdo/sql/mapping/catalog.xml").toURI()).toString());
        p.setProperty(MAPPING_PREFIX + "checkConsistencyDeep", "true");
        MappingModel mm = MappingModelImpl.getMappingModelFromPath(p);
        MappingClass boss = mm.getMappingClass(Boss.class, true);
        mm.getMappingClass(Emp.class, true);
        assertEquals(40, boss.getField("name").getColumns()[0].getSize());
        assertEquals("PROJ_EMP", relationship(mm.getMappingClass(Proj.class, true), "members").getCountColumn().getTable().getName());
    }
}
