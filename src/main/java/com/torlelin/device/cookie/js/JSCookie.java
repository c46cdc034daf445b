/*
 * Holds one cookie's fields and turns them into three text forms: a JSON object, a quoted value
 * for a document.cookie assignment, and a quoted value that expires the cookie. All dates go
 * through one shared formatter set to GMT. fromJson parses with that formatter's pattern, so an
 * expiry written by asJsonString can be read back. The JSON keys equal the field names, which is
 * what lets Gson map them back onto the fields.
 */
package com.torlelin.device.cookie.js;

import com.torlelin.utils.DontObfuscate;
import com.google.common.base.Strings;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringEscapeUtils;

import org.json.JSONObject;

/**
 * A convenient way to pass cookie through the API
 */
@DontObfuscate
public class JSCookie {

    // Format for cookie dates
    private static final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
    static {sdf.setTimeZone(TimeZone.getTimeZone("GMT"));}
    // The epoch date, used to expire cookies
    private static final String date_0  = sdf.format(new Date(0));

    // Cookie name - identifies the cookie
    private String name;
    // Cookie value
    private String value;
    // Cookie path
    private String path;
    // Cookie domain
    private String domain = null;
    // Expiry date, may be null
    private Date expiry = null;
    // Secure flag
    private boolean isSecure = false;
    // HttpOnly flag
    private boolean isHttpOnly = false;

    /**
     * Getters return the stored references; getExpiry hands out the same Date object held here,
     * not a copy.
     */
    public String getName() {return name;}
    public String getValue() {return value;}
    public String getPath() {return path;}
    public String getDomain() {return domain;}
    public Date getExpiry() {return expiry;}
    public boolean isSecure() {return isSecure;}
    public boolean isHttpOnly() {return isHttpOnly;}

    /**
     * Leaves name, value and path null; parseCookie fills a cookie built this way through the
     * setters.
     */
    public JSCookie() {}

    /**
     * Copies every field, and expiry gets a new Date so later changes to the source's Date don't
     * reach the copy. Null source fields are skipped, which leaves the defaults, also null. The
     * source itself must be non-null.
     */
    public JSCookie(JSCookie source) {
        if (source.name != null) {this.name = source.name;}
        if (source.value != null) {this.value = source.value;}
        if (source.path != null) {this.path = source.path;}
        if (source.domain != null) {this.domain = source.domain;}
        if (source.expiry != null) {this.expiry = new Date(source.expiry.getTime());}
        this.isSecure = source.isSecure;
        this.isHttpOnly = source.isHttpOnly;
    }

    public void setName(String name) {
        this.name = name;
    }
    public void setValue(String value) {
        this.value = value;
    }
    public void setPath(String path) {
        this.path = path;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }
    public void setSecure(boolean secure) {
        isSecure = secure;
    }
    public void setHttpOnly(boolean httpOnly) {
        isHttpOnly = httpOnly;
    }

    /**
     * Lists the fields for logs, with domain and expiry only when set, so a bare cookie prints as
     * [name:a, value:b, path:null, isSecure:false, isHttpOnly:false].
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        sb.append("name:").append(name).append(", ");
        sb.append("value:").append(value).append(", ");
        sb.append("path:").append(path).append(", ");
        if (domain != null) sb.append("domain:").append(domain).append(", ");
        if (expiry != null) sb.append("expiry:").append(expiry).append(", ");
        sb.append("isSecure:").append(isSecure).append(", ");
        sb.append("isHttpOnly:").append(isHttpOnly);
        sb.append("]");
        return sb.toString();
    }

    /**
     * A null or empty path is written as "/", the same default serializeForScript uses; expiry is
     * written only when set, as GMT text in the formatter's pattern.
     */
    public String asJsonString() {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", name);
        jsonObject.put("value", value);
        jsonObject.put("path", Strings.isNullOrEmpty(path)  ? "/" : path);
        jsonObject.put("domain", domain);
        if(expiry != null) {
            jsonObject.put("expiry", sdf.format(expiry));
        }
        jsonObject.put("isSecure", isSecure);
        jsonObject.put("isHttpOnly",isHttpOnly);

        return jsonObject.toString();
    }

    /*
     * Builds the quoted string to assign to document.cookie for this cookie.
     * The name is URL encoded, the value is used as is.
     */
    @SneakyThrows
    public String serializeForScript() {
        String line = null;

        StringBuilder sb = new StringBuilder();
        // Example: name "a b", value "x", with no path, domain or expiry and not secure, gives
        // a+b=x; path=/; because URLEncoder turns the space into '+'. Escaping the whole line
        // before quoting lets quotes or backslashes in the value stay inside the single-quoted
        // literal. The HttpOnly flag is not written.
        sb.append(URLEncoder.encode(this.name, "UTF-8"))
                .append("=")
                .append(this.value)
                .append("; ")
                .append("path=").append(Strings.isNullOrEmpty(this.path)  ? "/" : this.path)
                .append("; ");
        // Domain is added only when non-empty; each attribute ends with "; ", so the line always
        // carries a trailing separator.
        if (!Strings.isNullOrEmpty(this.domain)) {
            sb.append("domain=").append(this.domain ).append("; ") ;
        }
        if (null != this.expiry) {
            sb.append("expires=").append(sdf.format(this.expiry)).append("; ");
        }
        if (this.isSecure) {
            sb.append("secure").append("; ");
        }
        line = "'" + StringEscapeUtils.escapeJavaScript(sb.toString()) + "'";

        return line;
    }

    /*
     * Builds the quoted string to assign to document.cookie so that
     * this cookie expires (empty value, expiry at the epoch).
     */
    public String createExpiredCookieString() throws UnsupportedEncodingException {
        // Only the name comes from this cookie: the value is empty, path is fixed to "/", domain
        // and secure are left out, and expires is the epoch date formatted once when the class
        // loads. Example: name "id" gives 'id=; path=/; expires=<epoch>; '.
        String line = null;

        StringBuilder sb = new StringBuilder();
        sb.append( "'")
                .append(URLEncoder.encode(this.name, "UTF-8"))
                .append("=")
                .append("; ")
                .append("path=").append("/")
                .append("; ").append("expires="). append(date_0).append("; ")
                .append("'");
        line = sb.toString();

        return line;
    }

    /**
     * Builds a new Gson on each call and parses dates with the pattern sdf formats with, so it can
     * read what asJsonString writes, with a null or empty path coming back as "/".
     */
    public static JSCookie fromJson(String json) {
        return new GsonBuilder()
                .setDateFormat(sdf.toPattern()).create()
                .fromJson(json, JSCookie.class);
    }
}
