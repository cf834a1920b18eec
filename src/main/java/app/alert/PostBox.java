/*
 * Acts as a single shared mail queue with a consumer thread: addEmail enqueues without blocking,
 * and run() takes items one at a time and sends them as HTML through Apache Commons Email. SMTP
 * settings are read from AlertConfig when each item is sent, not when it is queued, so a load() in
 * between changes how it goes out. sendTestEmail skips the queue, reloads the settings and sends
 * straight to the admin address, passing any EmailException back to its caller.
 */
package app.alert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import nxd.util.StringUtil;

/**
 * A mail delegator. This is a singleton class.
 */
public class PostBox extends Thread {
    private static PostBox instance = null;
    private Logger log = null;
    private AlertConfig alertConfig = null;
    private BlockingQueue<EmailItem> queue = null;
    /**
     * Both timeouts are in seconds and are multiplied by 1000 because the mail library takes
     * milliseconds.
     */
    private final int SOCKET_TIMEOUT_SECS = 32;
    private final int CONNECT_TIMEOUT_SECS = 32;

    private PostBox() {
        this.log = LoggerFactory.getLogger(this.getClass());
        this.alertConfig = AlertConfig.getInstance();
        // Capacity is 1024; when the queue is full, add throws, and addEmail logs that and drops
        // the item.
        this.queue = new ArrayBlockingQueue<>(1024);
    }

    public static PostBox getInstance() {
        if (instance == null)
            instance = new PostBox();
        return instance;
    }

    /** Send an email. */
    private void sendEmail(final EmailItem item) {
        // Emails reaching this point while the setup is inactive are dropped, not put back in the
        // queue.
        if (!this.alertConfig.isActive()) {
            this.log.info("PBsE, An email discarded as the alert email setup inactive! - {}", item.subject);
            return;
        }

        HtmlEmail email = new HtmlEmail();

        try {
            email.setCharset("UTF-8");
            email.setHostName(this.alertConfig.smtpHost);
            email.setSmtpPort(this.alertConfig.smtpPort);
            // The configured port serves as both the plain and the SSL port, so either encryption
            // mode connects to it.
            email.setSslSmtpPort(this.alertConfig.smtpPort + "");

            // 1 selects SSL on connect, 2 selects STARTTLS; any other value sends without either.
            if (this.alertConfig.smtpEncType == 1)
                email.setSSLOnConnect(true);
            else if (this.alertConfig.smtpEncType == 2)
                email.setStartTLSEnabled(true);

            // Authentication is set only when a user name is configured; the password is used only
            // together with it.
            if (StringUtil.isNotEmpty(this.alertConfig.smtpUser))
                email.setAuthentication(this.alertConfig.smtpUser, this.alertConfig.smtpPasswd);

            email.addTo(item.receiver);
            email.setFrom(item.sender);
            if (StringUtil.isNotEmpty(item.ccReceivers)) {
                // CC addresses are separated by semicolons and trimmed, so "a; b" yields two CC
                // entries.
                String[] tokens = item.ccReceivers.split(";");
                for (String mail : tokens)
                    email.addCc(mail.trim());
            }
            email.setSubject(item.subject);
            email.setHtmlMsg(item.bodyHtml);
            email.setSocketConnectionTimeout(CONNECT_TIMEOUT_SECS*1000);
            email.setSocketTimeout(SOCKET_TIMEOUT_SECS*1000);
            email.send();

            this.log.info("PBsE, An alert email has been sent, {}", item.subject);
        } catch (EmailException e) {
            this.log.error("PBsE, {}", e.toString());
        }
    }

    /**
     * Add an email item to the queue.
     * @param subject    Email subject
     * @param bodyHtml   Email body
     * @param receiver   Receiver email address
     * @param senderMail Sender email address
     * @param ccReceiverMails CC receivers emails separated by semicolons
     */
    public void addEmail(String subject, String bodyHtml, String receiver, String senderMail, String ccReceiverMails) {
       try {
            // add does not wait for space, so callers such as AlertMonitor are never held up by a
            // full queue.
            this.queue.add(new EmailItem(this, subject, bodyHtml, receiver, senderMail, ccReceiverMails));
            this.log.info("PostBox.addEmail, An email added, " + subject);
        } catch (Exception e) {
            this.log.error("PBaE, {}", e.toString());
        }
    }

    public void sendTestEmail() throws EmailException {
        // Reloading first makes the test use the settings as stored now; isActive is not checked
        // here, so an empty host or address shows up as an exception for the caller.
        this.alertConfig.load();

        String subject = "Test email for email setup.";
        String bodyHtml = "This is a test email.";

        HtmlEmail email = new HtmlEmail();
        email.setCharset("UTF-8");
        email.setHostName(this.alertConfig.smtpHost);
        email.setSmtpPort(this.alertConfig.smtpPort);
        email.setSslSmtpPort(this.alertConfig.smtpPort + "");

        if (this.alertConfig.smtpEncType == 1)
            email.setSSLOnConnect(true);
        else if (this.alertConfig.smtpEncType == 2)
            email.setStartTLSEnabled(true);

        if (StringUtil.isNotEmpty(this.alertConfig.smtpUser))
            email.setAuthentication(this.alertConfig.smtpUser, this.alertConfig.smtpPasswd);

        email.addTo(this.alertConfig.adminEmail);
        email.setFrom(this.alertConfig.adminEmail);
        if (StringUtil.isNotEmpty(this.alertConfig.adminCc)) {
            String[] tokens = this.alertConfig.adminCc.split(";");
            for (String mail : tokens)
                email.addCc(mail.trim());
        }
        email.setSubject(subject);
        email.setHtmlMsg(bodyHtml);
        email.setSocketConnectionTimeout(CONNECT_TIMEOUT_SECS*1000);
        email.setSocketTimeout(SOCKET_TIMEOUT_SECS*1000);
        email.send();

        this.log.info("PBt, Test email has been sent.");
    }

    @Override
    public void run() {
        // The loop has no exit; an interrupt only restarts the wait for the next item.
        while (true) {
            try {
                // Blocks until an item is queued; each item is sent before the next one is taken.
                EmailItem item = this.queue.take();
                this.sendEmail(item);
            } catch (InterruptedException e) {
                // Keep waiting for the next email
            }
        }
    }

    /**
     * Sets the SMTP fields directly instead of calling load(), starts the consumer thread and
     * queues one message.
     */
    public static void main(String[] args) {
        AlertConfig config = AlertConfig.getInstance();
        config.smtpHost = "smtp.gmail.com";
        config.smtpPort = 465;
        config.smtpUser = "alertuser";
        config.smtpPasswd = "CHANGE_ME";

        PostBox postBox = PostBox.getInstance();
        postBox.start();

        postBox.addEmail("test", "body test", "admin@mail.example", "admin@mail.example", "");
    }
}
