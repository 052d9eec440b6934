/*
 * Base for token models that can be cloned and turned into JSON or a query string through
 * JsonUtil. clone gives a field-by-field copy of the object, or null if cloning fails.
 */
package tid.sktelecom.ssolib.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.security.SsoLog;
import app.security.JsonUtil;

/**
 * SSO에서 다루게 될 token base class.
 */
public class SSOBaseModel implements Cloneable {

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			SsoLog.error(e.getMessage());
			return null;
		}
	}
	
	public String getJsonString() {
		return JsonUtil.toJson2(this);
	}
	
	public String getQueryString() {
		String json = JsonUtil.toJson2(this);
		// Top-level keys are taken in reverse sorted order. A value that is a map adds its own
		// pairs without a prefix, so {b:"1", a:{x:"2"}} becomes "b=1&x=2". Values are not
		// URL-encoded.
		Map<String, Object> map = new TreeMap<String, Object>(JsonUtil.fromJson2(json, Map.class)).descendingMap();
		Set<String> set = map.keySet();
		StringBuilder sb = new StringBuilder();
		for(String key : set) {
			if(map.get(key) instanceof String) {
				sb.append(key + "=" + map.get(key) + "&");
			} else {
				@SuppressWarnings("unchecked")
				Map<String, String> submap = (Map<String, String>) map.get(key);
				for(String subkey : submap.keySet()) {
					sb.append(subkey + "=" + submap.get(subkey) + "&");
				}
			}
		}

		// Removes the trailing '&'; an object with no fields gives an empty string.
		if(sb.length() > 0)
			sb.setLength(sb.length() - 1);
		
		return sb.toString();
	}
}
