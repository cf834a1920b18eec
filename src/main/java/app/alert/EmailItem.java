package app.alert;

/**
 * One queued email of PostBox: the subject, the HTML body, the receiver, the sender and the CC
 * receivers separated by semicolons.
 */
class EmailItem {

    /**
     * The PostBox that queued this email.
     */
    final PostBox postBox;

    /**
     * The constructor overwrites these "" defaults and stores null as given.
     */
    public String subject = "";
    public String bodyHtml = "";
    public String receiver = "";
    public String sender = "";
    public String ccReceivers = "";

    EmailItem(PostBox postBox, String subject, String bodyHtml, String receiver, String sender, String ccReceivers) {
        // postBox is final. The mail fields stay public and can be changed after queueing.
        this.postBox = postBox;
        this.subject = subject;
        this.bodyHtml = bodyHtml;
        this.receiver = receiver;
        this.sender = sender;
        this.ccReceivers = ccReceivers;
    }
}
