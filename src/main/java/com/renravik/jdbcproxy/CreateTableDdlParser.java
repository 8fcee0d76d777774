/*
 * Parses CREATE TABLE DDL text into a table comment plus an ordered list of columns with name,
 * type and comment, with PARTITIONED BY columns appended after the regular ones. parse trims a
 * trailing semicolon, finds the CREATE head, steps over the table name, and takes the
 * parenthesised column list up to its matching close paren. That list is split on top-level commas
 * and each entry is parsed by parseOneColumn. The text after the list supplies the table comment,
 * falling back to TBLPROPERTIES, and the partition columns. The index-based helpers skip quoted
 * literals, so parentheses and commas inside strings are not counted.
 */
package com.renravik.jdbcproxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从标准 CREATE [EXTERNAL] TABLE DDL 解析表注释与列名/类型/COMMENT（含 PARTITIONED BY）。
 */
final class CreateTableDdlParser {

    private CreateTableDdlParser() {
    }

    /**
     * Keeps name and type as given and turns a null comment into an empty string.
     */
    static final class ParsedColumn {
        final String name;
        final String dataType;
        final String comment;

        ParsedColumn(String name, String dataType, String comment) {
            this.name = name;
            this.dataType = dataType;
            this.comment = comment != null ? comment : "";
        }
    }

    /**
     * Turns null inputs into an empty comment and an empty list; a non-null list is stored as
     * passed, not copied.
     */
    static final class ParsedTable {
        final String tableComment;
        final List<ParsedColumn> columns;

        ParsedTable(String tableComment, List<ParsedColumn> columns) {
            this.tableComment = tableComment != null ? tableComment : "";
            this.columns = columns != null ? columns : Collections.emptyList();
        }
    }

    /**
     * Used with find(), so the head may appear anywhere in the text, not only at its start.
     */
    private static final Pattern CREATE_TABLE_HEAD = Pattern.compile(
            "(?is)CREATE\\s+(?:TEMPORARY\\s+)?(?:EXTERNAL\\s+)?TABLE\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?");

    /** 列定义末尾 COMMENT 'xxx'（SQL '' 转义） */
    private static final Pattern COLUMN_COMMENT_SUFFIX = Pattern.compile(
            "(?is)\\s+COMMENT\\s+'((?:''|[^'])*)'\\s*$");

    /** `name` 或 bare_ident + 剩余为类型 */
    private static final Pattern COL_NAME_TYPE = Pattern.compile(
            "^(?:`([^`]+)`|([a-zA-Z_][\\w]*))\\s+(.+)$", Pattern.CASE_INSENSITIVE);

    /** Key, index and constraint entries of a column list, e.g. PRIMARY KEY (`id`) or KEY `k` (`a`) */
    private static final Pattern KEY_OR_CONSTRAINT = Pattern.compile(
            "^(?:PRIMARY\\s+KEY|UNIQUE|KEY|INDEX|FULLTEXT|SPATIAL|CONSTRAINT|FOREIGN\\s+KEY|CHECK)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Each failed step while locating the head, table name or column list returns a table with an
     * empty comment and no columns.
     */
    static ParsedTable parse(String ddl) {
        if (ddl == null || ddl.isEmpty()) {
            return new ParsedTable("", Collections.emptyList());
        }
        String s = ddl.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }

        Matcher head = CREATE_TABLE_HEAD.matcher(s);
        if (!head.find()) {
            return new ParsedTable("", Collections.emptyList());
        }
        // consumeQualifiedName returns -1 only when the first name part is missing or has an
        // unclosed backtick.
        int afterHead = skipWs(s, head.end());
        int afterTable = consumeQualifiedName(s, afterHead);
        if (afterTable < 0) {
            return new ParsedTable("", Collections.emptyList());
        }
        afterTable = skipWs(s, afterTable);
        if (afterTable >= s.length() || s.charAt(afterTable) != '(') {
            return new ParsedTable("", Collections.emptyList());
        }
        // The close paren is found by depth counting, so in "(a decimal(10,2), b string COMMENT
        // 'x)')" it is the final ')', not the one inside decimal or inside the quotes.
        int close = matchingParen(s, afterTable);
        if (close < 0) {
            return new ParsedTable("", Collections.emptyList());
        }

        String inside = s.substring(afterTable + 1, close).trim();
        List<ParsedColumn> cols = new ArrayList<>();
        // Key, index and constraint entries, and entries that do not look like "name type", are
        // dropped by parseOneColumn returning null.
        for (String part : splitTopLevelComma(inside)) {
            if (part.isEmpty()) {
                continue;
            }
            ParsedColumn pc = parseOneColumn(part);
            if (pc != null) {
                cols.add(pc);
            }
        }

        // Everything after the column list: table COMMENT, PARTITIONED BY and TBLPROPERTIES are
        // all searched within this text.
        String afterCols = s.substring(close + 1);
        String tblComment = extractTableComment(afterCols);
        if (tblComment.isEmpty()) {
            // The fallback searches the whole statement, not just the text after the column list.
            tblComment = extractTableCommentFromTblProperties(s);
        }

        // 分区列（PARTITIONED BY）
        int partStart = indexOfWholeWord(afterCols, "PARTITIONED");
        // Only the first whole-word PARTITIONED is used; the window runs to the end of the text.
        String partWindow = partStart >= 0 ? afterCols.substring(partStart) : "";
        List<ParsedColumn> partCols = parsePartitionedBy(partWindow);
        cols.addAll(partCols);

        return new ParsedTable(tblComment, cols);
    }

    private static String extractTableComment(String afterCloseParen) {
        // 取到 PARTITIONED 之前，再找其中的 COMMENT
        int partIdx = indexOfWholeWord(afterCloseParen, "PARTITIONED");
        String window = partIdx >= 0 ? afterCloseParen.substring(0, partIdx) : afterCloseParen;
        // The window stops before PARTITIONED so that a partition column's COMMENT is not taken as
        // the table comment; the first match wins.
        Matcher m = Pattern.compile("(?is)\\bCOMMENT\\s+'((?:''|[^'])*)'").matcher(window);
        if (m.find()) {
            return unescapeSqlString(m.group(1));
        }
        return "";
    }

    private static String extractTableCommentFromTblProperties(String ddl) {
        // The lazy [^)]*? means the 'comment' key is found only if no ')' appears between
        // TBLPROPERTIES( and that key.
        Matcher m = Pattern.compile(
                "(?is)TBLPROPERTIES\\s*\\([^)]*?'comment'\\s*=\\s*'((?:''|[^'])*)'")
                .matcher(ddl);
        if (m.find()) {
            return unescapeSqlString(m.group(1));
        }
        return "";
    }

    private static List<ParsedColumn> parsePartitionedBy(String fromPartitionedKeyword) {
        if (fromPartitionedKeyword.isEmpty()) {
            return Collections.emptyList();
        }
        Matcher m = Pattern.compile("(?is)PARTITIONED\\s+BY\\s*\\(").matcher(fromPartitionedKeyword);
        if (!m.find()) {
            return Collections.emptyList();
        }
        // The pattern ends with an escaped '(', so m.end() - 1 is the index of that paren, as
        // matchingParen requires.
        int open = m.end() - 1;
        int close = matchingParen(fromPartitionedKeyword, open);
        if (close < 0) {
            return Collections.emptyList();
        }
        String inner = fromPartitionedKeyword.substring(open + 1, close).trim();
        List<ParsedColumn> out = new ArrayList<>();
        for (String part : splitTopLevelComma(inner)) {
            if (part.isEmpty()) {
                continue;
            }
            ParsedColumn pc = parseOneColumn(part);
            if (pc != null) {
                out.add(pc);
            }
        }
        return out;
    }

    /**
     * The trailing COMMENT is removed first so its text does not become part of the type; "`id`
     * bigint COMMENT 'it''s'" gives name id, type bigint, comment it's.
     */
    private static ParsedColumn parseOneColumn(String def) {
        String d = def.trim();
        if (d.isEmpty()) {
            return null;
        }
        String comment = "";
        Matcher cm = COLUMN_COMMENT_SUFFIX.matcher(d);
        if (cm.find()) {
            comment = unescapeSqlString(cm.group(1));
            d = d.substring(0, cm.start()).trim();
        }
        Matcher nm = COL_NAME_TYPE.matcher(d);
        // "PRIMARY KEY (`id`)" still fits name-then-type, as name PRIMARY with type "KEY (`id`)",
        // so the keyword check is what drops it. A backticked name never trips that check because
        // of the ^ anchor.
        if (!nm.matches() || KEY_OR_CONSTRAINT.matcher(d).find()) {
            return null;
        }
        String name = nm.group(1) != null ? nm.group(1) : nm.group(2);
        String dataType = nm.group(3).trim();
        if (name.isEmpty() || dataType.isEmpty()) {
            return null;
        }
        return new ParsedColumn(name, dataType, comment);
    }

    /**
     * Only doubled single quotes are collapsed; backslash sequences are kept as they are.
     */
    private static String unescapeSqlString(String raw) {
        return raw.replace("''", "'");
    }

    private static int skipWs(String s, int p) {
        while (p < s.length() && Character.isWhitespace(s.charAt(p))) {
            p++;
        }
        return p;
    }

    /**
     * 读取 db.table 或 `a`.`b` 形式的标识符序列，返回结束下标（首段无法匹配返回 -1）
     */
    private static int consumeQualifiedName(String s, int p) {
        p = skipWs(s, p);
        int n = consumeIdPart(s, p);
        if (n < 0) {
            return -1;
        }
        p = n;
        // A dot not followed by a valid name part ends the name before that dot, so the caller
        // then finds '.' instead of '(' and gives up.
        while (true) {
            int q = skipWs(s, p);
            if (q >= s.length() || s.charAt(q) != '.') {
                return p;
            }
            q = skipWs(s, q + 1);
            int n2 = consumeIdPart(s, q);
            if (n2 < 0) {
                return p;
            }
            p = n2;
        }
    }

    /**
     * Returns the index just past the name part: past the closing backtick for a quoted part, or
     * past a run of letters, digits and underscores; -1 if nothing is consumed.
     */
    private static int consumeIdPart(String s, int p) {
        if (p >= s.length()) {
            return -1;
        }
        if (s.charAt(p) == '`') {
            int e = s.indexOf('`', p + 1);
            return e < 0 ? -1 : e + 1;
        }
        int start = p;
        while (p < s.length()) {
            char c = s.charAt(p);
            if (Character.isLetterOrDigit(c) || c == '_') {
                p++;
            } else {
                break;
            }
        }
        return p > start ? p : -1;
    }

    /**
     * openIdx must point at '(', otherwise depth never reaches zero on the first close paren; -1
     * means the parens are unbalanced.
     */
    private static int matchingParen(String s, int openIdx) {
        int depth = 0;
        for (int i = openIdx; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'' || c == '"') {
                // The minus one offsets the loop's i++, so scanning resumes exactly at the
                // character after the literal.
                i = skipStringLiteral(s, i, c) - 1;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 跳过以 q 为引号的字符串，返回字符串之后的下一个下标。
     */
    private static int skipStringLiteral(String s, int i, char q) {
        // Starts one past the opening quote; an unterminated literal consumes the rest of the
        // string.
        i++;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == q) {
                // SQL doubled quote
                if (q == '\'' && i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return s.length();
    }

    /**
     * Tracks round and angle depth so that "a decimal(10,2), b map<string,int>" splits into just
     * two parts. Each part is trimmed; ",," yields an empty part, while a trailing comma adds
     * none.
     */
    private static List<String> splitTopLevelComma(String inner) {
        List<String> parts = new ArrayList<>();
        int depthRound = 0;
        int depthAngle = 0;
        int start = 0;
        for (int i = 0; i < inner.length(); i++) {
            char c = inner.charAt(i);
            if (c == '\'' || c == '"') {
                i = skipStringLiteral(inner, i, c) - 1;
                continue;
            }
            if (c == '(') {
                depthRound++;
            } else if (c == ')') {
                depthRound--;
            } else if (c == '<') {
                depthAngle++;
            } else if (c == '>') {
                depthAngle--;
            } else if (c == ',' && depthRound == 0 && depthAngle == 0) {
                parts.add(inner.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (start < inner.length()) {
            parts.add(inner.substring(start).trim());
        }
        return parts;
    }

    private static int indexOfWholeWord(String haystack, String word) {
        String lower = haystack.toLowerCase(Locale.ROOT);
        String w = word.toLowerCase(Locale.ROOT);
        for (int i = 0; i < lower.length(); ) {
            int idx = lower.indexOf(w, i);
            if (idx < 0) {
                return -1;
            }
            // Only letters and digits count as word characters here, so "x_partitioned" still
            // matches as a whole word.
            boolean leftOk = idx == 0 || !Character.isLetterOrDigit(haystack.charAt(idx - 1));
            int after = idx + w.length();
            boolean rightOk = after >= haystack.length()
                    || !Character.isLetterOrDigit(haystack.charAt(after));
            if (leftOk && rightOk) {
                return idx;
            }
            // Steps one past the rejected hit so that later occurrences are still checked.
            i = idx + 1;
        }
        return -1;
    }
}
