package nxd.data;

import nxd.util.StringUtil;

/**
 *  Classifier Ruleset Data
 *
 * Use sanitize() to clean data input.
 */
public class ClassifierRulesetData extends FirstData {

    /**
     * Data
     *
     * Target could be 'A' or 'D' or 'K' or 'P' or 'T' or 'X'
     */
    public int id=0;
    public String target=String.valueOf('T');    // default is 'T'
    public String keyword="";
    public int points=0;
    public int hits=0;
    public int categoryId=0;
    public String categoryName="";

    @Override
    public void sanitize() {

        // An empty target is reset first, so charAt(0) below always has a character to read.
        if (StringUtil.isEmpty(target)) {
            target = String.valueOf('T');
        }
        // Only the first character is checked, so a longer value that starts with a known letter
        // passes unchanged.
        switch (target.charAt(0)) {

            case 'T':
            case 'D':
            case 'K':
            case 'A':
            case 'X':
            case 'P':
                break;
            default:
                target = String.valueOf('T');
        }

        // keyword can have | separator to distinguish parts,
        // collapse repeated separators and drop angle brackets
        keyword=keyword.replaceAll("\\|+","\\|");
        // Brackets become spaces, not removed, so the text keeps its length going into the
        // 256-char limit.
        keyword=keyword.replace('<', ' ');
        keyword=keyword.replace('>', ' ');
        keyword=StringUtil.limit(keyword, 256);
        keyword=keyword.toLowerCase();

        points = StringUtil.clamp(points, -1000, 1000);

    }

    public String getTarget( ) {

        String output = "";
        // A first letter outside the six known targets gives an empty string.
        switch (target.charAt(0)) {
            case 'T':
                output = "TITLE";
                break;
            case 'D':
                output = "DESCRIPTION";
                break;
            case 'K':
                output = "KEYWORDS";
                break;
            case 'A':
                output = "DOMAIN";
                break;
            case 'X':
                output = "BODY TEXT";
                break;
            case 'P':
                output = "DTDK TEXT";
                break;
        }
        return output;
    }

    /**
     * Commas are stored as &#44; in files, so "a,b" becomes "a&#44;b"; toDbKeyword turns it back.
     */
    public static String toFileKeyword(String inKeyword) {

        return inKeyword.replaceAll(",", "&#44;");

    }
    public static String toDbKeyword(String inKeyword) {

        return inKeyword.replaceAll("&#44;",",");

    }

}
