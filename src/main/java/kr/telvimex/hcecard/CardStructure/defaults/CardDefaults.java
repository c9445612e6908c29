package kr.telvimex.hcecard.CardStructure.defaults;

import kr.telvimex.hcecard.CardStructure.Common.CardStructureDefaults;

/**
 * Templates use ':' between fields, matching the split and join in the card data classes and the
 * store.
 */
public final class CardDefaults extends CardStructureDefaults {

	public static String getConfigEfTemplate() {

		// Upper-case words such as TYPE_HOLDER and ID_EP are literal template text; nothing in
		// this class substitutes them.
		return "5002:0100:47020007:4301:21:1105:"+
					getSerialTag()+
				":4F08:D410000029000001:9F1003EA0034:4501:TYPE_HOLDER:5F2402:DEXP:1208:ID_EP:1308:PL_ALIAS:BF0C0A:00:000000000000000000";
	}

	public static String getConfigDfTemplate() {
		return "6F56:8407:A0000004520001:A54B";
	}

	public static String getCardEfTemplate() {
		return "00:10:03:21:ID_EP:Alias:DISS:DEXP:TYPE_HOLDER:0007A120:0007A120:00000000:00000000:00:00000000000000";
	}

	public static String getCardDfTemplate() {
		return "6F41:8408:"+getDfName()+":A535:BF0C32";
	}

	/**
	 * Same value as the third field of the config DF template.
	 */
	public static String getAppId() { return "A0000004520001"; }

	public static String getDfName() {
		return "D410000029000001";
	}

	public static String getSerialTag() {
		return "904C000004";
	}

	public static String getCode21() {
		return "21";
	}
	public static String getCode03() { return "03"; }
	public static String getCode10() { return "10"; }
	public static String getCode00() { return "00"; }
	public static String getZeroValue() {
		return "00000000";
	}
	public static String getLimitA() {
		return "0007A120";
	}
	public static String getCode00Second() { return "00"; }
	public static String getZeroValueSecond() { return "00000000"; }
	/**
	 * Same value as getLimitA and as the tenth and eleventh card EF template fields.
	 */
	public static String getLimitB() {
		return "0007A120";
	}

}
