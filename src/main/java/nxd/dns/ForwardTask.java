/*
 * Answers one DNS request over DNS-over-HTTPS on its own thread, using the JSON API of one of two
 * public resolvers chosen by ClientState.httpsDnsType. run builds the URL from the request's
 * domain and query type, fetches the body, turns the JSON into a reply by filling a copy of the
 * original query, and hands it to the request through receiveMessage. When the fetch returns
 * nothing or the JSON can't be parsed, the original query goes to the fallback resolver over UDP
 * only if failsafeWithUdp53 is set; otherwise this task sends no reply.
 */
package nxd.dns;

import app.AppConfig;

import app.dns.handler.DnsRequest;

import nxd.util.IpUtil;
import nxd.util.StringUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class ForwardTask extends Thread {

    private Logger logger = null;

    private AppConfig config = null;
    private ClientState dnsSetup = null;
    private DnsRequest request = null;
    private Resolver fallbackResolver = null;

    /**
     * Both templates take the query name, then the query type.
     */
    private final String cloudflareUrlTemplate = "https://cloudflare-dns.com/dns-query?ct=application/dns-json&name=%s&type=%s";
    private final String googleUrlTemplate = "https://dns.google/resolve?name=%s&type=%s";

    public ForwardTask(DnsRequest req, Resolver resolver) {
        logger = LoggerFactory.getLogger(getClass());
        config = AppConfig.getInstance();
        dnsSetup = ClientState.getInstance();

        request = req;
        fallbackResolver = resolver;
    }

    /**
     * Missing fields fall back to an empty name, type 0 and TTL 0; the name is made absolute by
     * adding a trailing dot, so "example.com" becomes "example.com.".
     */
    private Record jsonToRecord(JSONObject obj) {
        logger.debug("HttpsLookup.JsonToRecord, {}", obj.toString());

        String name = "";
        Object tmpObj = obj.get("name");
        if (tmpObj != null) {
            name = (String) tmpObj;

            if (!name.endsWith(".")) {
                name = name + ".";
            }
        }

        long type = 0;
        tmpObj = obj.get("type");
        if (tmpObj != null) {
            // The JSON parser yields whole numbers as Long, so type and TTL are read as long.
            type = (long) tmpObj;
        }

        long ttl = 0;
        tmpObj = obj.get("TTL");
        if (tmpObj != null) {
            ttl = (long) tmpObj;
        }

        String data = "";
        tmpObj = obj.get("data");
        if (tmpObj != null) {
            data = (String) tmpObj;
        }

        try {
            Name rName = new Name(name);
            logger.debug("HttpsLookup.JsonToRecord, rName = {}", rName.toString());

            if (type == Type.TXT) {
                // The data arrives quoted; one leading and one trailing quote are removed before
                // it becomes the TXT string.
                return new TXTRecord(rName, DClass.IN, ttl, data.replaceAll("^\"|\"$", ""));
            }

            if (type == Type.NAPTR) {
                // NAPTR data is split on whitespace: five fields mean an empty regexp, six include
                // it, and the last field must be an absolute name. Any other shape falls through
                // to the generic parser.
                String[] arr = data.split("\\s+");
                if (arr.length == 5 && arr[4].endsWith(".")) {
                    return new NAPTRRecord(rName, DClass.IN, ttl, StringUtil.toInt(arr[0]), StringUtil.toInt(arr[1]), arr[2], arr[3], "", new Name(arr[4]));
                }

                if (arr.length == 6 && arr[5].endsWith(".")) {
                    return new NAPTRRecord(rName, DClass.IN, ttl, StringUtil.toInt(arr[0]), StringUtil.toInt(arr[1]), arr[2], arr[3], arr[4], new Name(arr[5]));
                }
            }

            // The record's own name doubles as the origin for relative names inside the data.
            return Record.fromString(rName, (int) type, DClass.IN, ttl, data, rName);
        } catch (Exception ex) {
            logger.error("HttpsLookup.JsonToRecord, {}", ex.toString());
            return null;
        }
    }

    /**
     * Fills and returns a copy of the request's query, so the query itself stays fit for the UDP
     * fail-safe. Returns null on any parse failure, including a missing Status, AD or CD field.
     */
    private Message jsonToMessage(String s, DnsRequest request) {
        Message msg = (Message) request.query.clone();

        try {
            JSONObject jObj = (JSONObject) new JSONParser().parse(s);
            Header hdr = msg.getHeader();
            // The copy is marked as a response; rcode comes straight from the JSON Status, e.g. 3
            // for NXDOMAIN.
            hdr.setFlag(Flags.QR);

            hdr.setRcode(StringUtil.toInt(jObj.get("Status").toString()));

            // Recursion desired.
            hdr.setFlag(Flags.RD);

            // Recursion available.
            hdr.setFlag(Flags.RA);

            if (StringUtil.parseBoolean(jObj.get("AD").toString())) {
                hdr.setFlag(Flags.AD);
            }

            if (StringUtil.parseBoolean(jObj.get("CD").toString())) {
                hdr.setFlag(Flags.CD);
            }

            msg.setHeader(hdr);

            JSONArray arr = (JSONArray) jObj.get("Answer");
            // A missing Answer array leaves the answer section empty; records that fail to convert
            // are dropped one by one.
            for (int i = 0; arr != null && i < arr.size(); i++) {
                Record rr = jsonToRecord((JSONObject) arr.get(i));
                if (rr != null) {
                    msg.addRecord(rr, Section.ANSWER);
                }
            }
        } catch (Exception ex) {
            logger.error("HttpsLookup.JsonToMsg, {}", ex.toString());
            return null;
        }

        return msg;
    }

    @Override
    public void run() {
        String url = "", txt = "";

        if (dnsSetup.httpsDnsType == 1) {
            url = String.format(cloudflareUrlTemplate, request.domain, request.queryType);
        } else {
            url = String.format(googleUrlTemplate, request.domain, request.queryType);
        }

        logger.debug("HttpsLookup.run, url = {}", url);
        txt = IpUtil.fetch(url, dnsSetup.httpsDnsTimeout);

        logger.debug("HttpsLookup.run, text = {}", txt);

        if (StringUtil.isEmpty(txt)) {
            if (dnsSetup.failsafeWithUdp53) {
                logger.info("HttpsLookup.run, We got nothing from URL = {}, We try UDP/53.", url);
                // The unchanged query is sent with the request as listener, so the UDP reply
                // reaches it through the same receiveMessage path as an HTTPS answer.
                fallbackResolver.sendAsync(request.query, request);
            } else {
                logger.info("HttpsLookup.run, We got nothing from URL = {}, We stop here as there's no fail-safe measure enabled.", url);
            }
            return;
        }

        // A parse failure is handled the same way as an empty fetch.
        Message msg = jsonToMessage(txt, request);
        if (msg == null) {
            if (dnsSetup.failsafeWithUdp53) {
                logger.info("HttpsLookup.run, Parsing error, We try UDP/53.", url);
                fallbackResolver.sendAsync(request.query, request);
            } else {
                logger.info("HttpsLookup.run, msg == null!", url);
            }
            return;
        }

        request.receiveMessage(null, msg);
    }

}
