package unnamed;

/**
 * Connection kinds; declaration order fixes each constant's ordinal.
 */
public enum NetworkType {
	NONE,
	OTHER,
	CMWAP,
    CTWAP,
    UNIWAP,
	NET, 
	WIFI;
}
