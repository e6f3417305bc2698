package org.welrivel.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.welrivel.api.SipProfile;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;

/**
 * The phone's settings: the SIP accounts it keeps (ids from 1 up), the codec priorities and the
 * preference store.
 */
public class AbtoPhoneCfg
{
    private final PreferencesWrapper prefs;
    private final Map<Long, SipProfile> accounts = new LinkedHashMap<>();
    private final Map<Codec, Short> codecPriorities = new EnumMap<>(Codec.class);
    private long nextAccountId = 1;

    public AbtoPhoneCfg(Context context)
    {
        prefs = new PreferencesWrapper(context);
    }

    /** No call of this app offers video, so calls are audio only. */
    public boolean isVideoCallEnabled()
    {
        return false;
    }

    public PreferencesWrapper getConfigService()
    {
        return prefs;
    }

    public void setCodecPriority(Codec codec, short priority)
    {
        codecPriorities.put(codec, priority);
    }

    /** Keeps a new, not yet registered account for user@domain over UDP and returns its id. */
    public long addAccount(String domain, String user, String password, String proxy, String displayName,
                           int expire, boolean enabled)
    {
        SipProfile account = new SipProfile();
        account.id = nextAccountId++;
        account.acc_id = "<sip:" + user + "@" + domain + ">";
        account.reg_uri = "sip:" + domain;
        account.transport = SignalingTransportType.UDP.getValue();
        accounts.put(account.id, account);
        return account.id;
    }

    /** The kept account with this id, or null. */
    public SipProfile getAccount(long id)
    {
        return accounts.get(id);
    }

    public void updateAccount(SipProfile account)
    {
        if (accounts.containsKey(account.id))
            accounts.put(account.id, account);
    }

    /** Every kept account, in the order they were added; the engine registers these. */
    public List<SipProfile> getAccounts()
    {
        return new ArrayList<>(accounts.values());
    }

    public void onDestroy()
    {
    }

    public enum SignalingTransportType
    {
        UDP(1),
        TCP(2),
        TLS(3);

        private final int value;

        SignalingTransportType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }

        public static SignalingTransportType getTypeByValue(int value)
        {
            for (SignalingTransportType type : values())
                if (type.value == value)
                    return type;
            return null;
        }
    }
}
