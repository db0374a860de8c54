/*
 * Builds one mail session from the SMTP host at construction and reuses it for every send. Each
 * message goes from the fixed sender to the fixed recipient string.
 */
package oracle.spatial.elocation.dispatcher;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import oracle.spatial.elocation.util.Logger;

/**
 * Sends plain-text mails to the administrator through an SMTP host ("host" or "host:port").
 * Failures are logged, not thrown.
 */
public class JavaMailer {
    private static Logger log = Logger.getLogger(JavaMailer.class.getName());

    private final String from;
    private final String to;
    private final Session session;

    public JavaMailer(String from, String to, String smtpHost) {
        this.from = from;
        this.to = to;
        Properties props = new Properties();
        // Only a colon after the first character splits off a port: "smtp:2525" gives host smtp
        // and port 2525, while a host with no colon keeps the default port.
        int colon = smtpHost.lastIndexOf(':');
        props.put("mail.smtp.host", colon > 0 ? smtpHost.substring(0, colon) : smtpHost);
        if (colon > 0) {
            props.put("mail.smtp.port", smtpHost.substring(colon + 1));
        }
        this.session = Session.getInstance(props);
    }

    public void send(String subject, String body) {
        try {
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            // InternetAddress.parse accepts a comma-separated list, so the recipient string may
            // name several addresses.
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            msg.setSubject(subject);
            msg.setText(body);
            Transport.send(msg);
        } catch (Exception e) {
            log.error("Cannot send mail \"" + subject + "\" to " + to + ": " + e.getMessage());
        }
    }
}
