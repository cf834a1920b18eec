/*
 * Holds the HTML of the block, login and welcome pages and converts it between plain text and
 * Base64. sanitize encodes all three fields, at most once per instance, guarded by the sanitized
 * flag. decode turns them back into text but leaves that flag set.
 */
package nxd.data;

import org.apache.commons.codec.binary.Base64;

/**
 *  Block Page Data
 */
public class BlockPageData extends FirstData {

    /**
     * Constants
     */
    public static final int MAX_PAGE_SIZE = 1000000;
    /**
     * Data
     */
    public String blockPage = "";
    public String loginPage = "";
    public String welcomePage = "";

    // avoid encoding the pages more than once
    private boolean sanitized = false;

    /**
     * Encode pages as Base64
     */
    @Override
    public void sanitize() {

        // A second call returns at once, so text that is already in Base64 is not wrapped in
        // another layer of encoding.
        if (sanitized) return;
        sanitized = true;

        try {

            // Using UTF-8 bytes keeps non-ASCII page text intact through the round trip that
            // decode reverses.
            blockPage = new String(Base64.encodeBase64(blockPage.getBytes("UTF-8")));
            loginPage = new String(Base64.encodeBase64(loginPage.getBytes("UTF-8")));
            welcomePage = new String(Base64.encodeBase64(welcomePage.getBytes("UTF-8")));

        } catch (Exception err) {

            // The fallback path encodes with the platform default charset instead of UTF-8.
            blockPage = new String(Base64.encodeBase64(blockPage.getBytes()));
            loginPage = new String(Base64.encodeBase64(loginPage.getBytes()));
            welcomePage = new String(Base64.encodeBase64(welcomePage.getBytes()));

        }

    }

    /**
     * Decode Base64 pages
     */
    public void decode() {

        try {
            // Turns the Base64 back into bytes and rebuilds the text as UTF-8, matching the
            // charset that sanitize uses.
            blockPage = new String(Base64.decodeBase64(blockPage.getBytes()), "UTF-8");
            loginPage = new String(Base64.decodeBase64(loginPage.getBytes()), "UTF-8");
            welcomePage = new String(Base64.decodeBase64(welcomePage.getBytes()), "UTF-8");

        } catch (Exception err) {

            blockPage = new String(Base64.decodeBase64(blockPage.getBytes()));
            loginPage = new String(Base64.decodeBase64(loginPage.getBytes()));
            welcomePage = new String(Base64.decodeBase64(welcomePage.getBytes()));
        }

    }

}
