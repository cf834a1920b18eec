package app.policy;

import java.util.ArrayList;
import java.util.List;

import nxd.util.StringUtil;

/**
 * Singleton holding desktop-control settings; rebuildArgs() must be called after changing fields
 * for getArgs() to reflect them.
 */
public class DesktopArgs {

    private static DesktopArgs instance = null; // singleton instance

    public boolean enabled;
    public int eiCount;
    public boolean keepUser;
    public boolean keepTray;
    public String processList;
    public String titleList;
    public String explorerList;
    
    // 데스크탑 옵션 생성 문자열
    private String args;

    // 기본 제외 실행 프로그램
    private final String defaultExcluded = "[explorer.exe] [Program Manager]";


    private DesktopArgs() {
        this.enabled = false;
        this.eiCount = 0;
        this.keepUser = false;
        this.keepTray = false;
        this.processList = "";
        this.titleList = "";
        this.explorerList = "";
        this.args = "";
    }


    public static DesktopArgs getInstance() {
        if (instance == null) {
            instance = new DesktopArgs();
        }
        return instance;
    }


    // 옵션에서는 공백 문자(스페이스) 를 * 로 치환한다. 
    public static String escapeSpaces(String line) {
        // 줄 바꿈, 탭 등은 모두 공백문자로 치환한다.
        line = line.replaceAll("\\s", " ");

        // 대괄호([]) 로 둘러쌓인 공백을 ITEM truncate 방지용 * 로 치환한다.
        StringBuilder sb = new StringBuilder();
        boolean in = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // Brackets are kept in the output; only their inner spaces change.
            if (c == '[') {
                in = true;
            } else if (in && c == ']') {
                in = false;
            }

            if (in && c == ' ') {
                sb.append('*');
            } else {
                sb.append(c);
            }
        }

        // 쌍따옴표("") 안의 공백도 '*' 로 처리하고, 따옴표는 제거한다.
        line = sb.toString();

        sb = new StringBuilder();
        in = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);

            // Quote characters are dropped; an unclosed quote turns every later space into *.
            if (!in && c == '"') {
                in = true;
            } else if (in && c == '"') {
                in = false;
            } else if (in && c == ' ') {
                sb.append('*');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }


    public String disabledArg() {
        return "-dc";
    }


    public synchronized void rebuildArgs() {
        if (!enabled) {
            args = disabledArg();
            return;
        }

        List<String> list = new ArrayList<String>();

        // 사용여부
        if (enabled) {
            list.add("-ec");
        }

        if (!enabled) {
            list.add("-dc");
        }

        // 사용자 유지
        if (keepUser) {
            list.add("-ku");
        }

        // 트레이 유지
        if (keepTray) {
            list.add("-kt");
        }

        // ei 값
        if (eiCount > 0) {
            list.add("ei:" + eiCount);
        }

        String tokens[];

        // Overwrites the public field, so each rebuild prepends the defaults again and escapes the
        // stored list once more.
        explorerList = defaultExcluded + " " + explorerList;
        explorerList = escapeSpaces(explorerList); // 원본 목록 변환

        tokens = explorerList.split("\\s+");

        // 실행 프로그램 (예외처리)
        for (String s : tokens) {
            if (StringUtil.isEmpty(s)) {
                continue;
            }

            list.add("e:" + s);
        }

        processList = escapeSpaces(processList); // 원본 목록 변환
        tokens = processList.split("\\s+");

        // 실행 프로그램 (금지 대상)
        for (String s : tokens) {
            if (StringUtil.isEmpty(s)) {
                continue;
            }

            list.add("p:" + s);
        }

        titleList = escapeSpaces(titleList); // 원본 목록 변환
        tokens = titleList.split("\\s+");

        // 윈도우 타이틀 목록
        for (String s : tokens) {
            if (StringUtil.isEmpty(s)) {
                continue;
            }

            list.add("t:" + s);
        }

        // 빌드된 문자열이 너무 길어지지 않도록 한다.
        this.args = StringUtil.limit(StringUtil.join(list, " "), 4000);
    }


    // 클라이언트에서 참조하는 Args 값을 반환한다.
    public synchronized String getArgs() {
        if (!enabled) {
            return disabledArg();
        }

        return args;
    }
}
