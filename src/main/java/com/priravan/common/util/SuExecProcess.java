package com.priravan.common.util;

/**
 * Root Level Exec Process
 *
 */
public abstract class SuExecProcess extends ExecProcess {

	/**
	 * Supplies "su" as the level program, so commands run as root.
	 */
	@Override
	public String getLevelByProg() {
		return "su";
	}

}
