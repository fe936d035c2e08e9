package elt.icd.gen.model.topics;

/**
 * The MAL blocks of a topic interface definition, each kept as the XML it was written in, or null.
 */
public class MalConfiguration {
	/**
	 * Each holds XML text as written; nothing here parses it.
	 */
	private String dds;
	private String zpb;
	private String opc;
	private String mudApi;

	public String getDds() {
		return dds;
	}

	public void setDds(String dds) {
		this.dds = dds;
	}

	public String getZpb() {
		return zpb;
	}

	public void setZpb(String zpb) {
		this.zpb = zpb;
	}

	public String getOpc() {
		return opc;
	}

	public void setOpc(String opc) {
		this.opc = opc;
	}

	public String getMudApi() {
		return mudApi;
	}

	public void setMudApi(String mudApi) {
		this.mudApi = mudApi;
	}
}
