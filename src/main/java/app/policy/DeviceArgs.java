package app.policy;

import java.util.ArrayList;
import java.util.List;

import nxd.data.FileInfoStore;
import nxd.util.StringUtil;

/**
 * Singleton holding device-control settings; call rebuildArgs() after changing fields.
 */
public class DeviceArgs {

    private static DeviceArgs instance = null;
    private FileInfoStore fileInfo = null;

    // 기능 사용 여부
    public boolean enabled;

    // 비트 정보 수집
    public boolean bitInfo;

    // 사용자 리스트
    public String userList;

    // ct 값
    public int ctLimit;

    // 클라이언트 옵션 생성 문자열
    private String args;


    private DeviceArgs() {
        this.fileInfo = FileInfoStore.getInstance();

        this.enabled = false;
        this.bitInfo = false;
        this.userList = "";
        this.ctLimit = 0;
        this.args = "";
    }


    public static DeviceArgs getInstance() {
        if (instance == null) {
            instance = new DeviceArgs();
        }
        return instance;
    }


    public String disabledArg() {
        return "-df";
    }


    public synchronized void rebuildArgs() {
        if (!enabled) {
            args = disabledArg();
            return;
        }

        List<String> list = new ArrayList<String>();

        // 기능 사용
        if (enabled) {
            list.add("-ef");
        }

        // 비트 정보수집
        if (bitInfo) {
            list.add("-bi");
        }

        // ct 값
        if (ctLimit > 0) {
            list.add("ct:" + ctLimit);
        }

        String tokens[];

        // Overwrites the public userList with its escaped form.
        userList = DesktopArgs.escapeSpaces(userList); // 원본 목록 변환
        tokens = userList.split("\\s+");

        // 사용자 목록
        for (String s : tokens) {
            if (StringUtil.isEmpty(s)) {
                continue;
            }

            list.add("u:" + s);
        }

        // 빌드된 문자열이 너무 길어지지 않도록 한다.
        this.args = StringUtil.limit(StringUtil.join(list, " "), 10000);
    }


    // 클라이언트에서 참조하는 Args 값을 반환한다.
    // 정책 아이디에 해당하는 파일 옵션을 덧붙인다.
    public synchronized String buildArgs(int policyId) {
        if (!enabled) {
            return disabledArg();
        }

        // File fingerprint options are added after truncation, so the returned line can exceed the
        // cap.
        String fileArgs = fileInfo.getFileArgs(policyId);

        StringBuilder sb = new StringBuilder();

        sb.append(args);

        // 지문값(File Fingerprint) 옵션 처리
        if (!StringUtil.isEmpty(fileArgs)) {
            sb.append(" fd:").append(fileArgs);
        }

        return sb.toString();
    }
}
