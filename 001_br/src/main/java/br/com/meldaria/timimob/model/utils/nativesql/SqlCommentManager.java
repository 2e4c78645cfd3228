package br.com.meldaria.timimob.model.utils.nativesql;

public class SqlCommentManager {

    private StringBuilder sql;

    public SqlCommentManager(StringBuilder sql) {
        this.sql = sql;
    }

    public void replaceComment(String commentName, String replacement) {
        final String chunkStart = "/*" + commentName;
        final String chunkEnd = "*/";
        int index = 0, start = -1, end = -1;
        do {
            if ((start = sql.indexOf(chunkStart, index)) == -1) {
                break;
            }
            if ((end = sql.indexOf(chunkEnd, start)) == -1) {
                break;
            }
            sql.replace(start, end + chunkEnd.length(), replacement);
            // Resumes after the inserted text, so a replacement that contains the marker is not
            // rescanned.
            index = start + replacement.length();
        } while (index < sql.length());
    }

    public void uncomment(String commentName) throws Exception {
        final String chunkStart = "/*" + commentName;
        final String chunkEnd = "*/";
        int index = 0, start = -1, end = -1;
        do {
            if ((start = sql.indexOf(chunkStart, index)) == -1) {
                break;
            }
            if ((end = sql.indexOf(chunkEnd, start)) == -1) {
                break;
            }
            // The end marker is deleted first so that start is still a valid offset for the second
            // delete.
            sql.delete(end, end + chunkEnd.length());
            sql.delete(start, start + chunkStart.length());
            index = end - chunkStart.length() - chunkEnd.length();
        } while (index < sql.length());
    }
}
