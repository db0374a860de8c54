/*
 * Plain holder for the settings of one agent: service and admin URLs, a numeric component type, a
 * provider name, a comma-separated country list and app credentials. The getters for countries,
 * app id and token turn null into an empty string, and getAdminUrl derives an admin URL from url,
 * type and provider when none was given and stores it.
 */
package oracle.spatial.elocation.dispatcher;

import oracle.spatial.elocation.dispatcher.geocoding.GeocoderAgent;
import oracle.spatial.elocation.dispatcher.geocoding.NokiaGeocoderAgent;
import oracle.spatial.elocation.dispatcher.mapping.MapperAgent;
import oracle.spatial.elocation.dispatcher.routing.NokiaRouterAgent;
import oracle.spatial.elocation.dispatcher.routing.RouterAgent;

public class AgentBean {

	private String url;
	private String adminUrl;
	private int type;
	private String provider; 
	private String supportedCountries;
	private String appId; 
	private String token; 
	
	public static final int ORACLE = 1; 
	public static final int NOKIA = 2;
	
	/**
	 * Leaves adminUrl, countries, appId and token null, so their getters fall back to derivation
	 * or empty strings.
	 */
	public AgentBean(String url, int type) {
		this.url = url;
		this.type = type;
		this.provider = "Oracle";
	}
	
	public AgentBean(String url, String adminUrl, int type, String provider, String supportedCountries, String appId, String token) {
		this.url = url;
		this.adminUrl = adminUrl;
		this.type = type;
		this.provider = provider;
		this.appId = appId;
		this.token = token;
		setSupportedCountries(supportedCountries);
	}
	
	public void setUrl(String url) { this.url = url; }
	public String getUrl() { return url; }
	
	public void setAdminUrl(String url) { this.adminUrl = url; }
	public String getAdminUrl()  
	{ 
		if (adminUrl != null) return adminUrl;
		else {
			// type: 0 = mapper, 1 = geocoder, 2 = router
			switch (type) {
			// The provider is compared exactly, with case, to the default value the two-argument
			// constructor sets; any other provider uses the alternate agent class.
			case 1: 
				if ("Oracle".equals(provider)) adminUrl = GeocoderAgent.getAdminPageURL(url);
				else                           adminUrl = NokiaGeocoderAgent.getAdminPageURL(url);
				break;
			// Type 0 with a non-default provider yields null, and a type outside 0 to 2 leaves
			// adminUrl null, so each later call tries the derivation again.
			case 0: 
				if ("Oracle".equals(provider)) adminUrl = MapperAgent.getAdminPageURL(url);
				else                           adminUrl = null;
				break;
			case 2:
				if ("Oracle".equals(provider)) adminUrl = RouterAgent.getAdminPageURL(url);
				else                           adminUrl = NokiaRouterAgent.getAdminPageURL(url);
				break;
			}
			// The derived value is stored, so later changes to url, type or provider do not change
			// it until setAdminUrl(null) clears it.
			return adminUrl; 
		}
	}
	
	public void setProvider(String provider) { this.provider = provider; }
	public String getProvider() { return provider; }
	
	public void setSupportedCountries(String supportedCountries) { this.supportedCountries = supportedCountries; }
	public String getSupportedCountries() { 
		if (supportedCountries == null) return ""; 
		else                            return supportedCountries;
	}
	
	public void setType(int type) { this.type = type; }
	public int getType() { return type; }
	
	public void setAppId(String appId) { this.appId = appId; }
	public String getAppId() { if (appId == null) return ""; else return appId; }
	
	public void setToken(String token) { this.token = token; }
	public String getToken() { if (token == null) return ""; else return token; }
}
