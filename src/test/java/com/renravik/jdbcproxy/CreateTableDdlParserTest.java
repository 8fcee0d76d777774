/*
 * Checks that CreateTableDdlParser.parse turns CREATE TABLE text into a table comment and an
 * ordered column list. describe flattens each column into one name|type|comment string, so a whole
 * table is compared with a single List assertion. The cases cover nested types, quoting, partition
 * columns, where the table comment comes from, skipped key lines and text that yields nothing.
 */
package com.renravik.jdbcproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CreateTableDdlParserTest {

    /**
     * The comment is expected to be an empty string when absent, so a column without COMMENT reads
     * as "amount|DECIMAL(10,2)|" and not one ending in null.
     */
    private static List<String> describe(CreateTableDdlParser.ParsedTable t) {
        return t.columns.stream().map(c -> c.name + "|" + c.dataType + "|" + c.comment).collect(Collectors.toList());
    }

    @Test
    void parsesSparkDdlWithNestedTypesCommentsAndPartitions() {
        // Commas inside DECIMAL(10,2), MAP<...> and STRUCT<...> must not split columns, backticks
        // are dropped, a doubled quote becomes one quote, and the PARTITIONED BY column follows
        // the regular ones.
        CreateTableDdlParser.ParsedTable t = CreateTableDdlParser.parse(
                "CREATE TABLE `db`.`sales` (\n"
                        + "  `id` BIGINT COMMENT 'the buyer''s id',\n"
                        + "  `amount` DECIMAL(10,2),\n"
                        + "  `tags` MAP<STRING,INT> COMMENT 'tag counts',\n"
                        + "  `info` STRUCT<a:INT,b:STRING>)\n"
                        + "USING parquet\n"
                        + "COMMENT 'daily sales'\n"
                        + "PARTITIONED BY (dt STRING COMMENT 'day')\n"
                        + "TBLPROPERTIES ('comment' = 'ignored');");
        // The COMMENT clause wins over the 'comment' entry of TBLPROPERTIES, whose value must not
        // appear.
        assertEquals("daily sales", t.tableComment);
        assertEquals(List.of(
                "id|BIGINT|the buyer's id",
                "amount|DECIMAL(10,2)|",
                "tags|MAP<STRING,INT>|tag counts",
                "info|STRUCT<a:INT,b:STRING>|",
                "dt|STRING|day"), describe(t));
    }

    @Test
    void tableCommentComesFromTblPropertiesWhenNoCommentClause() {
        CreateTableDdlParser.ParsedTable t = CreateTableDdlParser.parse(
                "CREATE EXTERNAL TABLE `logs`(`line` string)\n"
                        + "PARTITIONED BY (`dt` string COMMENT 'not the table comment')\n"
                        + "TBLPROPERTIES ('transient_lastDdlTime'='1', 'comment'='web logs')");
        // With no COMMENT clause the table comment comes from the TBLPROPERTIES 'comment' entry,
        // while the partition column keeps its own COMMENT.
        assertEquals("web logs", t.tableComment);
        assertEquals(List.of("line|string|", "dt|string|not the table comment"), describe(t));
    }

    @Test
    void keyAndConstraintEntriesAreNotColumns() {
        CreateTableDdlParser.ParsedTable t = CreateTableDdlParser.parse(
                "CREATE TABLE `orders` (\n"
                        + "  `id` int(11) NOT NULL,\n"
                        + "  `key` varchar(10) DEFAULT NULL COMMENT 'lookup key',\n"
                        + "  `buyer` int(11) DEFAULT NULL,\n"
                        + "  PRIMARY KEY (`id`),\n"
                        + "  UNIQUE KEY `uk_key` (`key`),\n"
                        + "  KEY `idx_buyer` (`buyer`),\n"
                        + "  CONSTRAINT `fk_buyer` FOREIGN KEY (`buyer`) REFERENCES `buyers` (`id`)\n"
                        + ") ENGINE=InnoDB DEFAULT CHARSET=utf8mb4");
        // Modifiers such as NOT NULL and DEFAULT NULL stay in dataType while COMMENT is split off;
        // a column literally named key is kept although KEY lines are dropped.
        assertEquals(List.of("id|int(11) NOT NULL|", "key|varchar(10) DEFAULT NULL|lookup key", "buyer|int(11) DEFAULT NULL|"),
                describe(t));
    }

    @Test
    void textWithoutColumnListGivesEmptyResult() {
        // A CTAS without a column list, plain prose and an unclosed parenthesis all give no
        // columns and an empty table comment, not an exception; the DDL serves as the failure
        // message.
        for (String ddl : new String[] {"CREATE TABLE t AS SELECT * FROM s", "not ddl at all", "CREATE TABLE t (a int"}) {
            CreateTableDdlParser.ParsedTable t = CreateTableDdlParser.parse(ddl);
            assertTrue(t.columns.isEmpty(), ddl);
            assertEquals("", t.tableComment, ddl);
        }
    }
}
