/*
 * Builds one space-separated option string for a client. Fixed tokens, a hashed password, the
 * server spec and any local DNS entries come first. If a session is given, flags from that
 * session's policy follow, and then the mode decides whether desktop and process options or device
 * options are added. The config, policy store and option singletons are fetched once in the
 * constructor; their current contents are read on every buildArgs call.
 */
package app.policy;

import org.apache.commons.codec.digest.DigestUtils;

import app.AppConfig;
import nxd.dns.ClientState;
import nxd.data.PolicyStore;
import nxd.util.StringUtil;

public class ClientArgBuilder {

    private static ClientArgBuilder instance = null;
    private AppConfig appConfig = null;
    private PolicyStore policyProvider = null;

    private DesktopArgs desktopArgs = null;
    private ProcessArgs processArgs = null;
    private DeviceArgs deviceArgs = null;

    /**
     * Modes other than MODE_DESKTOP and MODE_DEVICE, including MODE_PROCESS, add no mode-specific
     * tokens in buildArgs.
     */
    public static final int MODE_DESKTOP = 1;
    public static final int MODE_DEVICE = 2;
    public static final int MODE_PROCESS = 3;


    private ClientArgBuilder() {
        this.appConfig = AppConfig.getInstance();
        this.policyProvider = PolicyStore.getInstance();

        this.desktopArgs = DesktopArgs.getInstance();
        this.processArgs = ProcessArgs.getInstance();
        this.deviceArgs = DeviceArgs.getInstance();
    }


    public static ClientArgBuilder getInstance() {
        if (instance == null) {
            instance = new ClientArgBuilder();
        }
        return instance;
    }


    // Session 이 null 인 경우 정책 옵션이 붙지 않는다.
    public String buildArgs(Session session, int mode) {
        // Each token is appended with a trailing space, and the final trim() removes the last one.
        StringBuilder sb = new StringBuilder();

        sb.append("nv:").append("4.5.1.7").append(' ');
        sb.append("up:").append(120).append(' ');

        // 비밀번호는 SHA-1 해시로 전달한다.
        if (StringUtil.isNotEmpty(appConfig.password)) {
            // shaHex gives the SHA-1 digest as hex text, so the raw password never goes into the
            // string.
            sb.append("pw:").append(DigestUtils.shaHex(appConfig.password)).append(' ');
        }

        // 서버를 지정한다.
        sb.append("sd:").append(appConfig.serverHost).append(',').append(appConfig.serverLabel).append(',').append(appConfig.serverPort).append(' ');

        ClientState cs = ClientState.getInstance();

        // ld:, lx: 옵션
        if (cs.useLocalDns) {
            // Both local tokens need useLocalDns, and each one is skipped on its own if its value
            // is empty.
            if (StringUtil.isNotEmpty(cs.localDns)) {
                sb.append("ld:").append(cs.localDns).append(' ');
            }

            if (StringUtil.isNotEmpty(cs.localDomain)) {
                sb.append("lx:").append(cs.localDomain).append(' ');
            }
        }

        Policy policy = null;

        // A null session returns here, before any policy lookup, so the result has no policy or
        // mode tokens.
        if (session == null) {
            return sb.toString().trim();
        }

        // getPolicy must return a Policy here, because the next lines read its fields without a
        // null check.
        policy = policyProvider.getPolicy(session.pickPolicyId(appConfig.freeTime));

        // 로그만 기록
        if (policy.logOnly) {
            sb.append("-lo ");
        }

        // 안전모드
        if (policy.isSafeMode()) {
            sb.append("-ss ");

            if (policy.safeMode > 0) {
                sb.append("sm:").append(policy.safeMode).append(' ');
            }

            if (policy.warnMode) {
                sb.append("-wy ");
            }
        }

        // Desktop mode gives the desktop string, then a space, then the process string; with both
        // disabled this is "-dc -dp".
        if (mode == MODE_DESKTOP) {
            sb.append(desktopArgs.getArgs()).append(' ');
            sb.append(processArgs.buildArgs(policy.id));
        } else if (mode == MODE_DEVICE) {
            sb.append(deviceArgs.buildArgs(policy.id));
        }

        return sb.toString().trim();
    }
}
