/*
 * Holds process-control settings as public fields. rebuildArgs turns them into a cached option
 * string, and buildArgs returns that cache with the file options for a policy added. rebuildArgs
 * must run after the fields change, because buildArgs reads only the cache and the live enabled
 * flag.
 */
package app.policy;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FileInfoStore;
import nxd.util.StringUtil;

public class ProcessArgs {

    public boolean enabled;
    public boolean bitInfo;
    public boolean bootOnly;
    public String pathList;
    public String profileName;
    public int ctLimit;

    private static ProcessArgs instance = null;
    private FileInfoStore fileInfo = null;
    private String args;


    private ProcessArgs() {
        this.fileInfo = FileInfoStore.getInstance();
        this.enabled = false;
        this.bitInfo = false;
        this.bootOnly = false;
        this.pathList = "";
        this.profileName = "";
        this.ctLimit = 0;
        // args stays empty until the first rebuildArgs call. If enabled is set before that,
        // buildArgs returns only the fd: part, or an empty string.
        this.args = "";
    }


    public static ProcessArgs getInstance() {
        if (instance == null) {
            instance = new ProcessArgs();
        }
        return instance;
    }


    public String disabledArg() {
        return "-dp";
    }


    /**
     * When enabled, tokens come in this order: -ep, -bi, -bo, ct:N, pb:name. For example, bitInfo
     * true and ctLimit 3 give "-ep -bi ct:3". The joined string is cut to 5000 characters.
     */
    public synchronized void rebuildArgs() {
        if (!enabled) {
            args = disabledArg();
            return;
        }

        List<String> list = new ArrayList<String>();

        if (enabled) {
            list.add("-ep");
        }

        if (bitInfo) {
            list.add("-bi");
        }

        if (bootOnly) {
            list.add("-bo");
        }

        if (ctLimit > 0) {
            list.add("ct:" + ctLimit);
        }

        if (StringUtil.isNotEmpty(profileName)) {
            list.add("pb:" + profileName);
        }

        // 빌드된 문자열이 너무 길어지지 않도록 한다.
        this.args = StringUtil.limit(StringUtil.join(list, " "), 5000);
    }


    public synchronized String buildArgs(int policyId) {
        // enabled is checked again at call time, so switching it off takes effect without a
        // rebuild.
        if (!enabled) {
            return disabledArg();
        }

        // 정책 아이디에 해당하는 파일 옵션을 덧붙인다.
        String fileArgs = fileInfo.getFileArgs(policyId);

        StringBuilder sb = new StringBuilder();

        sb.append(args);

        // 지문값(File Fingerprint) 옵션 처리
        if (!StringUtil.isEmpty(fileArgs)) {
            // The leading space separates fd: from the cached tokens; empty file options add
            // nothing.
            sb.append(" fd:").append(fileArgs);
        }

        return sb.toString();
    }
    
}
