package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's batteries.
 */
public class BatteriesRequest extends ListRequest<Nsm.Battery> {
	public BatteriesRequest(HydraAdapter ha) {
		super(ha, "batteries");
	}

	@Override
	protected Nsm.Battery parse(String item) {
		return new Nsm.Battery(item);
	}
}
