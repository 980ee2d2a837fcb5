package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's temperatures.
 */
public class TemperaturesRequest extends ListRequest<Nsm.Temperature> {
	public TemperaturesRequest(HydraAdapter ha) {
		super(ha, "temperatures");
	}

	@Override
	protected Nsm.Temperature parse(String item) {
		return new Nsm.Temperature(item);
	}
}
