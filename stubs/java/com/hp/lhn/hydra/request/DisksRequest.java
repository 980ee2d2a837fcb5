package com.hp.lhn.hydra.request;

import com.hp.lhn.core.model.Nsm;
import com.hp.lhn.hydra.HydraAdapter;

/**
 * Stand-in for the hydra library (see HydraAdapter): reads the node's disks, each as 'model number,firmware version'.
 */
public class DisksRequest extends ListRequest<Nsm.Disk> {
	public DisksRequest(HydraAdapter ha) {
		super(ha, "disks");
	}

	@Override
	protected Nsm.Disk parse(String item) {
		String[] fields = item.split(",");
		return new Nsm.Disk(fields[0], fields[1]);
	}
}
