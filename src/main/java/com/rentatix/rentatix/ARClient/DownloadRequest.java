/*
 * Holds one download request: url, GET or POST, multi-valued parameters, priority, creation time,
 * a caller-supplied callback and state object. Subclasses implement getResponseData to turn an
 * HttpResponse into responseData, after which doSuccessCallback hands that result and the state to
 * the callback. compareTo orders requests by priority, then by age, so a sorted collection or
 * priority queue of them yields urgent and older requests first.
 */
package com.rentatix.rentatix.ARClient;

import android.os.SystemClock;

import com.rentatix.rentatix.data.FileUpload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;

/**
 * Contains the information for one download request, including data to access
 * it, information about how it should be performed (ie priority), and
 * callbacks.
 * 
 * @param <ResponseType>
 *            The type of the result of the download request
 */
public abstract class DownloadRequest<ResponseType> implements
        Comparable<DownloadRequest<?>>
{
    /**
     * A lower number means a higher priority: compareTo puts PRIORITY_URGENT (1) ahead of
     * PRIORITY_PRELOAD (5).
     */
    public static final int PRIORITY_URGENT = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_DEFAULT = 3;
    public static final int PRIORITY_SYNC = 4;
    public static final int PRIORITY_PRELOAD = 5;

    /**
     * Shared by every subclass, so each request gets a distinct increasing serial starting at 0,
     * even when requests are created on several threads.
     */
    private static final AtomicInteger serialNumberCounter = new AtomicInteger(
            0);
    public final Integer serialNumber = serialNumberCounter.getAndIncrement();
    public final String url;

    private boolean allowGuestData;
    public final boolean isPost;
    private Map<String, List<String>> params;
    private final long timestamp;
    private int priority;

    public DownloadManagerCallback callback;
    public Object state;
    public Collection<FileUpload> files;

    protected ResponseType responseData;

    public DownloadRequest(String url)
    {
        // Requests default to POST.
        this(url, true);
    }

    public DownloadRequest(String url, boolean isPost)
    {
    	this.url = url;
        params = new HashMap<String, List<String>>();
        this.isPost = isPost;
        // Uptime in milliseconds, used only to break ties between equal priorities.
        timestamp = SystemClock.uptimeMillis();
        priority = PRIORITY_DEFAULT;
        allowGuestData = false;
    }

    @Override
    public int compareTo(DownloadRequest<?> other)
    {
        // Rejects null, as the Comparable contract requires.
        if (other == null)
        {
            throw new NullPointerException();
        }

        // higher priority (lower value of priority) comes first
        // within a priority, older requests (lower timestamp) come first
        if (priority == other.priority)
        {
            // Same priority: timestamps 1000 and 1500 give -500, so the older request sorts first.
            return (int) (timestamp - other.timestamp);
        }
        else
        {
            // Priority 2 against 5 gives -3, so the HIGH request sorts ahead of the PRELOAD one.
            return priority - other.priority;
        }
    }

    /**
     * Repeated keys collect values in the order added: adding id=12 and then id=34 leaves id
     * mapped to [12, 34].
     */
    public void addParameter(String key, String value)
    {
        // We cannot have null values. We don't want to send "null" to the
        // server. So "" should suffice.
        if (value == null)
        {
            value = "";
        }
        if (params.containsKey(key))
        {
            List<String> values = params.get(key);
            values.add(value);
            params.put(key, values);
        }
        else
        {
            // Wrapped in an ArrayList because Arrays.asList is fixed-size and a later value for
            // the same key is appended with add.
            params.put(key, new ArrayList<String>(Arrays.asList(value)));
        }
    }

    public void addParameter(String key, double value)
    {
        String valueString;
        // Double.toString gives, for example, "1.5" for 1.5 and "1.0E7" for 10000000.
        valueString = Double.toString(value);

        if (params.containsKey(key))
        {
            List<String> values = params.get(key);
            values.add(valueString);
            params.put(key, values);
        }
        else
        {
            params.put(key, new ArrayList<String>(Arrays.asList(valueString)));
        }
    }

    public void addParameter(String key, int value)
    {
        String valueString;
        valueString = Integer.toString(value);

        if (params.containsKey(key))
        {
            List<String> values = params.get(key);
            values.add(valueString);
            params.put(key, values);
        }
        else
        {
            params.put(key, new ArrayList<String>(Arrays.asList(valueString)));
        }
    }

    public void addParameter( String key, boolean value )
    {
        String valueString;
        // Sent as the literal strings "true" and "false".
        valueString = value ? "true" : "false";

        if (params.containsKey(key))
        {
            List<String> values = params.get(key);
            values.add(valueString);
            params.put(key, values);
        }
        else
        {
            params.put(key, new ArrayList<String>(Arrays.asList(valueString)));
        }

    }

    /**
     * Returns the live map, so changes made through it alter this request's parameters.
     */
    public Map<String, List<String>> getParams()
    {
        return params;
    }

    /**
     * Builds key=value pairs joined by "/", one pair per value, in HashMap order: id mapped to
     * [12, 34] gives "id=12/id=34".
     */
    public String getPrintableParams()
    {
        StringBuilder paramString = new StringBuilder();
        boolean firstParam = true;
        for (Map.Entry<String, List<String>> item : getParams().entrySet())
        {
            List<String> values = item.getValue();
            for (String value : values)
            {
                if (!firstParam)
                {
                    paramString.append("/");
                }
                else
                {
                    firstParam = false;
                }

                // TODO: some params may need to be url encoded to be readable,
                // while others may have already been encoded. This could
                // someday be fixed.
                paramString.append(String.format("%1s=%2s", item.getKey(),
                        value));
            }
        }
        String result = paramString.toString();
        // this frees up some memory, although in a negligible manner.
        paramString.setLength(0);
        paramString.trimToSize();
        return result;
    }

    /**
     * Does nothing without a callback; otherwise passes the caller's state and whatever
     * getResponseData stored.
     */
    public void doSuccessCallback()
    {
        if (callback != null)
        {
            callback.callCompleted(state, responseData);
        }
    }

    /**
     * The reason code is passed unchanged to the callback together with the state.
     */
    public void doFailureCallback(int reason)
    {
        if (callback != null)
        {
            callback.callFailed(state, reason);
        }
    }

    /**
     * Implementations read the response and store the result in responseData; that must happen
     * before doSuccessCallback so the callback gets the data.
     */
    public abstract void getResponseData(HttpResponse http) throws Exception;

    public void setCallback(DownloadManagerCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Not checked against the PRIORITY constants; compareTo accepts any int.
     */
    public void setPriority(int priority)
    {
        this.priority = priority;
    }
    
    /**
     * Is the request for the guest user's data allowed.
    */
    public boolean isGuestDataAllowed()
    {
    	return allowGuestData;
    }
    
    public void setGuestDataAllowed(boolean allow )
    {
    	allowGuestData = allow;
    }

    /**
     * Includes the printable parameters and the method, for logging.
     */
    @Override
    public String toString()
    {
        return String.format("DownloadRequest: %1$s: %2$s: %3$s", url,
                getPrintableParams(), isPost ? "post" : "get");
    }
}
