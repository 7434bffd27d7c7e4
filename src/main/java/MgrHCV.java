/**
 * Pools HostCompVec objects: with call true, mgrHCV reuses the most recently returned vector,
 * otherwise builds a new one with its graph, creating at most SysMon.maxhost in all; with call
 * false it stacks hcv for reuse and returns null.
 */
class MgrHCV {
	SysMon sysMon;
	HostCompVec sv_hcv[];
	HostCompVec all_hcv[];
	int sv_hcv_num;
	int all_hcv_num;

	//
	// constructor
	//
	public MgrHCV(SysMon mon) {
		sysMon = mon;

		sv_hcv = new HostCompVec[SysMon.maxhost];
		all_hcv = new HostCompVec[SysMon.maxhost];
	}

	// call == true: hand out a saved or new vector; call == false: save hcv for reuse
	synchronized HostCompVec mgrHCV(SysMon mon, HostCompVec hcv, boolean call) {
		HostCompVec hcvobj = null;

		if (call) {
		   if (sv_hcv_num > 0) {
			hcvobj = sv_hcv[--sv_hcv_num];
		   } else {
			if (all_hcv_num >= SysMon.maxhost) {
				mon.winError("Too many hosts");
				return null;
			}
			hcvobj = new HostCompVec();
			if (hcvobj == null) {
				mon.winError("memory shortage in HostCompVec");
				return null;
			}
			all_hcv[all_hcv_num++] = hcvobj;
			hcvobj.graph = new JSmultiGraph(GraphCompWin.maxgraph, mon.pac.graphfont, mon.pac.fontsize, true, 0);
			if (hcvobj.graph == null) {
				mon.winError("memory shortage in JSmultiGraph");
				return null;
			}
		   }

		} else {
		   sv_hcv[sv_hcv_num++] = hcv;
		}

		return hcvobj;
	}
}
