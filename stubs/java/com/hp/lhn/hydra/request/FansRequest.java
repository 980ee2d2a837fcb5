package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's fans.
 */
public class FansRequest extends ListRequest<Nsm.Fan> {
	public FansRequest(HydraAdapter ha) {
		super(ha, "fans");
	}

	@Override
	protected Nsm.Fan parse(String item) {
		return new Nsm.Fan(item);
	}
}
