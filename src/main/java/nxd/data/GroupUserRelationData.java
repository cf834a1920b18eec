package nxd.data;

/**
 *  Group User Relation Data (a row of user_grp); GroupData keeps a list of them
 */
public class GroupUserRelationData extends FirstData {

}
