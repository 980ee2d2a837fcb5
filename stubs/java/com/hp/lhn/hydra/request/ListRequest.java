package com.hp.lhn.hydra.request;

import com.hp.lhn.hydra.HydraAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the hydra library (see HydraAdapter): a request that reads a list of the node's state, whose
 * items the node separates with ';'.
 */
public abstract class ListRequest<T> {
	private final HydraAdapter ha;
	private final String name;
	private List<T> result;

	protected ListRequest(HydraAdapter ha, String name) {
		this.ha = ha;
		this.name = name;
	}

	public void invocationRequest() throws IOException {
		result = new ArrayList<T>();
		for (String item : ha.invoke("GET", name).split(";")) {
			if (!item.isEmpty()) {
				result.add(parse(item));
			}
		}
	}

	public List<T> getResult() {
		return result;
	}

	protected abstract T parse(String item);
}
