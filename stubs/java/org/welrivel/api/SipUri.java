// Stand-in for the SIP engine (not the real one): parses contacts like "Name" <sip:user@host;transport=tcp>.
package org.welrivel.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SipUri
{
    private static final Pattern CONTACT = Pattern.compile(
            "^\\s*(?:\"?([^<\"]*?)\"?\\s*<)?(?:(sips?|tel):)?(?:([^@>;]*)@)?([^>;]*)((?:;[^>]*)?)>?\\s*$");
    private static final Pattern TRANSPORT = Pattern.compile(";transport=([^;]*)", Pattern.CASE_INSENSITIVE);

    public static class ParsedSipContactInfos
    {
        public String displayName = "";
        public String scheme = "";
        public String userName = "";
        public String domain = "";
        public String transport = "";

        /** The contact in angle brackets, with the display name in front when asked. */
        public String toString(boolean includeDisplayName)
        {
            StringBuilder sb = new StringBuilder();
            if (includeDisplayName && displayName.length() > 0)
                sb.append('"').append(displayName).append("\" ");
            sb.append('<');
            if (scheme.length() > 0)
                sb.append(scheme).append(':');
            if (userName.length() > 0)
                sb.append(userName).append('@');
            sb.append(domain);
            if (transport.length() > 0)
                sb.append(";transport=").append(transport.toLowerCase());
            return sb.append('>').toString();
        }
    }

    /** Every part the contact lacks is "". A plain "100" is read as a domain-less user name. */
    public static ParsedSipContactInfos parseSipContact(String contact)
    {
        ParsedSipContactInfos infos = new ParsedSipContactInfos();
        Matcher m = CONTACT.matcher(contact == null ? "" : contact);
        if (m.matches())
        {
            infos.displayName = m.group(1) == null ? "" : m.group(1).trim();
            infos.scheme = m.group(2) == null ? "" : m.group(2);
            if (m.group(3) != null)
            {
                infos.userName = m.group(3);
                infos.domain = m.group(4);
            } else if (infos.scheme.length() > 0)
                infos.domain = m.group(4);
            else
                infos.userName = m.group(4);
            Matcher t = TRANSPORT.matcher(m.group(5));
            if (t.find())
                infos.transport = t.group(1);
        }
        return infos;
    }

    /** A URI such as "sip:host" or "sip:user@host", read like a contact. */
    public static ParsedSipContactInfos parseSipUri(String uri)
    {
        return parseSipContact(uri);
    }
}
