/**
 * Keeps the monitored hosts as HostCompVec entries in hcv[0..nhost-1], capped at SysMon.maxhost.
 * Entries come from SysMon.mh.mgrHCV called with true and go back to it with the entry and false
 * whenever a host is deleted or found inactive. addHost returns the new slot index, or
 * HOST_TOOMANY when no slot or entry is left, or HOST_EXIST for a name already present when
 * SysMon.enabledupflag is set. delHost and rebuild shift later entries down, so an index from
 * findHost holds only until the next removal.
 */
class HostComp {
    SysMon sysMon;
    int nhost;
    HostCompVec hcv[];

    boolean firstflag = true;

    static final int HOST_EXIST = -1;
    static final int HOST_TOOMANY = -2;

    public HostComp(SysMon caller) {
	sysMon = caller;

	hcv = new HostCompVec[SysMon.maxhost];
    }

    /**
     * With no host yet this behaves like addHost; otherwise it overwrites and reactivates slot 0
     * in place and returns 0 without taking a new entry.
     */
    public int addHost_HV(String host, int port, String user, String pass,
                          boolean webflag) {
	int rc = 0;
	if (nhost == 0) {
	    rc = addHost(host, port, user, pass, webflag);
	} else {
	    HostCompVec v = hcv[0];
	    v.activeflag = true;
	    v.host = host;
	    v.port = port;
	    v.user = user;
	    v.pass = pass;
	    v.webflag = webflag;
	}
	return rc;
    }

    public int addHost(String host, int port, String user, String pass,
                          boolean webflag) {
	int i;

	if (nhost >= SysMon.maxhost) {
	    return HOST_TOOMANY;
	}

	if (SysMon.enabledupflag) {
	    for (i = 0; i < nhost; i++) {
		if (host.equalsIgnoreCase(hcv[i].host)) {
		    return HOST_EXIST;
		}
	    }
	    i = nhost;
	} else {
	    i = nhost;
	}

	HostCompVec v = SysMon.mh.mgrHCV(sysMon, null, true);
	if (v == null)
	    return HOST_TOOMANY;

	hcv[nhost] = v;

	v.activeflag = true;
	v.host = host;
	v.port = port;
	v.user = user;
	v.pass = pass;
	v.webflag = webflag;

	nhost++;
	return i;
    }
    // returns true if a host bound to the given graph was removed,
    // false if no such host was found
    public boolean delHost(JSmultiGraph gr) {
	for (int i = 0; i < nhost; i++) {
	    if  (hcv[i].graph == gr) {
		if  (hcv[i].graph != null) {
		    hcv[i].graph.freeImage();
		}
		hcv[i].activeflag = false;

		SysMon.mh.mgrHCV(sysMon, hcv[i], false);

		// compress
		for (int j = i, n = nhost - 1; j < n; j++) {
		    hcv[j] = hcv[j + 1];
		}
		nhost--;
		return true;
	    }
	}
	return false;
    }

    public void delHostAll() {
        for (int j = 0; j < nhost; j++) {
	    hcv[j].activeflag = false;
	    SysMon.mh.mgrHCV(sysMon, hcv[j], false);
        }
        nhost = 0;
    }

    // releases inactive hosts and compacts the remaining ones
    public void rebuild() {
	HostCompVec v;
	int i, j;
	boolean bskip = true;

	// Active entries before the first inactive one stay where they are; after that, j trails i and
	// later active entries move down to j. E.g. with active A, inactive B, active C and inactive
	// D, B and D are released and the list becomes A, C with nhost 2. With no inactive entry,
	// nhost is unchanged.
	for (i = 0, j = 0; i < nhost; i++) {
	    v = hcv[i];
	    if (v.activeflag) {
		if (bskip) {
		    continue;
		}
		hcv[j++] = v;
	    } else {
		SysMon.mh.mgrHCV(sysMon, v, false);
		if (bskip) {
		    bskip = false;
		    j = i;
		}
	    }
	}
	if  (!bskip) {
	    nhost = j;
	}
    }

    /**
     * Matches by graph identity and returns -1 when no host is bound to gr.
     */
    public int findHost(JSmultiGraph gr) {
	for (int i = 0; i < nhost; i++) {
	    if  (hcv[i].graph == gr)
		return i;
	}
	return -1;
    }

    /**
     * Matches the host name ignoring case and returns the first such index, or -1.
     */
    public int findHost(String host) {
	for (int i = 0; i < nhost; i++) {
	    if  (host.equalsIgnoreCase(hcv[i].host)) {
		return i;
	    }
	}
	return -1;
    }
}
