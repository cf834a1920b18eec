package nxd.data;

/**
 *  Category Data (a system or custom category)
 */
public class CategoryData extends FirstData {

    /**
     * Data
     */
    public int id=0;
    /**
     * Starts false, as id starts at 0, so a new bean has set values.
     */
    public boolean checkFlag=false;

}
