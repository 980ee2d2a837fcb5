package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's voltages.
 */
public class VoltagesRequest extends ListRequest<Nsm.Voltage> {
	public VoltagesRequest(HydraAdapter ha) {
		super(ha, "voltages");
	}

	@Override
	protected Nsm.Voltage parse(String item) {
		return new Nsm.Voltage(item);
	}
}
