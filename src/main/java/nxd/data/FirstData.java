package nxd.data;

import java.io.Serializable;

/**
 *  Base of the data beans; sanitize() tidies the fields before a DAO writes them.
 */
public class FirstData implements Serializable {

    /**
     * Kept fixed so serialized beans stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Nothing to tidy by default.
     */
    public void sanitize() {
    }

}
