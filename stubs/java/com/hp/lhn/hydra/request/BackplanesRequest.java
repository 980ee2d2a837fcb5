package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's backplanes.
 */
public class BackplanesRequest extends ListRequest<Nsm.Backplane> {
	public BackplanesRequest(HydraAdapter ha) {
		super(ha, "backplanes");
	}

	@Override
	protected Nsm.Backplane parse(String item) {
		return new Nsm.Backplane(item);
	}
}
