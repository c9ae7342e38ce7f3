package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps three-letter ISO 4217 currency codes to display symbols. Several codes share a symbol such
 * as "$", "£" or "kr", so a symbol alone does not identify a currency.
 */
public class CurrencySymbols {
	
	/**
	 * This map is public, static and mutable. It stays empty until the first construction fills
	 * it, and get returns null for any code not listed.
	 */
	public static Map<String, String> currencySymbols = new HashMap<String, String>();
	private static CurrencySymbols instance = null;

	/**
	 * The constructor assigns instance itself, so the new object here does not need to be stored.
	 */
	public static CurrencySymbols getInstance() {
		if (instance == null) {
			new CurrencySymbols();
		}
		return instance;
	}
	
	CurrencySymbols() {
		// instance is set before the map is filled. A further construction refills the same static
		// map with the same values and replaces instance.
		instance = this;
		currencySymbols.put("ALL", "Lek"); //Albania Lek 
		currencySymbols.put("AFN", "?"); //Afghanistan Afghani 
		// Many codes below also map to "$", so callers that need to tell them apart must keep the
		// code.
		currencySymbols.put("ARS", "$"); //Argentina Peso 
		currencySymbols.put("AWG", "É"); //Aruba Guilder 
		currencySymbols.put("AUD", "$"); //Australia Dollar 
		currencySymbols.put("AZN", "???"); //Azerbaijan New Manat 
		currencySymbols.put("BSD", "$"); //Bahamas Dollar 
		currencySymbols.put("BBD", "$"); //Barbados Dollar 
		currencySymbols.put("BYR", "p."); //Belarus Ruble 
		currencySymbols.put("BZD", "BZ$"); //Belize Dollar 
		currencySymbols.put("BMD", "$"); //Bermuda Dollar 
		currencySymbols.put("BOB", "$b"); //Bolivia Boliviano 
		currencySymbols.put("BAM", "KM"); //Bosnia and Herzegovina Convertible Marka 
		currencySymbols.put("BWP", "P"); //Botswana Pula 
		currencySymbols.put("BGN", "??"); //Bulgaria Lev 
		currencySymbols.put("BRL", "R$"); //Brazil Real 
		currencySymbols.put("BND", "$"); //Brunei Darussalam Dollar 
		currencySymbols.put("KHR", "?"); //Cambodia Riel 
		currencySymbols.put("CAD", "$"); //Canada Dollar 
		currencySymbols.put("KYD", "$"); //Cayman Islands Dollar 
		currencySymbols.put("CLP", "$"); //Chile Peso 
		currencySymbols.put("CNY", "•"); //China Yuan Renminbi 
		currencySymbols.put("COP", "$"); //Colombia Peso 
		currencySymbols.put("CRC", "?"); //Costa Rica Colon 
		currencySymbols.put("HRK", "kn"); //Croatia Kuna 
		currencySymbols.put("CUP", "?"); //Cuba Peso 
		currencySymbols.put("CZK", "K?"); //Czech Republic Koruna 
		currencySymbols.put("DKK", "kr"); //Denmark Krone 
		currencySymbols.put("DOP", "RD$"); //Dominican Republic Peso 
		currencySymbols.put("XCD", "$"); //East Caribbean Dollar 
		currencySymbols.put("EGP", "£"); //Egypt Pound 
		currencySymbols.put("SVC", "$"); //El Salvador Colon 
		currencySymbols.put("EEK", "kr"); //Estonia Kroon 
		currencySymbols.put("EUR", "€"); //Euro Member Countries 
		currencySymbols.put("FKP", "£"); //Falkland Islands (Malvinas) Pound 
		currencySymbols.put("FJD", "$"); //Fiji Dollar 
		currencySymbols.put("GHC", "¢"); //Ghana Cedis 
		currencySymbols.put("GIP", "£"); //Gibraltar Pound 
		currencySymbols.put("GTQ", "Q"); //Guatemala Quetzal 
		currencySymbols.put("GGP", "£"); //Guernsey Pound 
		currencySymbols.put("GYD", "$"); //Guyana Dollar 
		currencySymbols.put("HNL", "L"); //Honduras Lempira 
		currencySymbols.put("HKD", "$"); //Hong Kong Dollar 
		currencySymbols.put("HUF", "Ft"); //Hungary Forint 
		currencySymbols.put("ISK", "kr"); //Iceland Krona 
		currencySymbols.put("INR", ""); //India Rupee 
		currencySymbols.put("IDR", "Rp"); //Indonesia Rupiah 
		currencySymbols.put("IRR", "?"); //Iran Rial 
		currencySymbols.put("IMP", "£"); //Isle of Man Pound 
		currencySymbols.put("ILS", "?"); //Israel Shekel 
		currencySymbols.put("JMD", "J$"); //Jamaica Dollar 
		currencySymbols.put("JPY", "•"); //Japan Yen 
		currencySymbols.put("JEP", "£"); //Jersey Pound 
		currencySymbols.put("KZT", "??"); //Kazakhstan Tenge 
		currencySymbols.put("KPW", "?"); //Korea (North) Won 
		currencySymbols.put("KRW", "?"); //Korea (South) Won 
		currencySymbols.put("KGS", "??"); //Kyrgyzstan Som 
		currencySymbols.put("LAK", "?"); //Laos Kip 
		currencySymbols.put("LVL", "Ls"); //Latvia Lat 
		currencySymbols.put("LBP", "£"); //Lebanon Pound 
		currencySymbols.put("LRD", "$"); //Liberia Dollar 
		currencySymbols.put("LTL", "Lt"); //Lithuania Litas 
		currencySymbols.put("MKD", "???"); //Macedonia Denar 
		currencySymbols.put("MYR", "RM"); //Malaysia Ringgit 
		currencySymbols.put("MUR", "?"); //Mauritius Rupee 
		currencySymbols.put("MXN", "$"); //Mexico Peso 
		currencySymbols.put("MNT", "?"); //Mongolia Tughrik 
		currencySymbols.put("MZN", "MT"); //Mozambique Metical 
		currencySymbols.put("NAD", "$"); //Namibia Dollar 
		currencySymbols.put("NPR", "?"); //Nepal Rupee 
		currencySymbols.put("ANG", "É"); //Netherlands Antilles Guilder 
		currencySymbols.put("NZD", "$"); //New Zealand Dollar 
		currencySymbols.put("NIO", "C$"); //Nicaragua Cordoba 
		currencySymbols.put("NGN", "?"); //Nigeria Naira 
		// KPW is put a second time with the same value. The later put replaces the earlier one,
		// leaving a single entry.
		currencySymbols.put("KPW", "?"); //Korea (North) Won 
		currencySymbols.put("NOK", "kr"); //Norway Krone 
		currencySymbols.put("OMR", "?"); //Oman Rial 
		currencySymbols.put("PKR", "?"); //Pakistan Rupee 
		currencySymbols.put("PAB", "B/."); //Panama Balboa 
		currencySymbols.put("PYG", "Gs"); //Paraguay Guarani 
		currencySymbols.put("PEN", "S/."); //Peru Nuevo Sol 
		currencySymbols.put("PHP", "?"); //Philippines Peso 
		currencySymbols.put("PLN", "z?"); //Poland Zloty 
		currencySymbols.put("QAR", "?"); //Qatar Riyal 
		currencySymbols.put("RON", "lei"); //Romania New Leu 
		currencySymbols.put("RUB", "???"); //Russia Rouble 
		currencySymbols.put("SHP", "£"); //Saint Helena Pound 
		currencySymbols.put("SAR", "?"); //Saudi Arabia Riyal 
		currencySymbols.put("RSD", "???."); //Serbia Dinar 
		currencySymbols.put("SCR", "?"); //Seychelles Rupee 
		currencySymbols.put("SGD", "$"); //Singapore Dollar 
		currencySymbols.put("SBD", "$"); //Solomon Islands Dollar 
		currencySymbols.put("SOS", "S"); //Somalia Shilling 
		currencySymbols.put("ZAR", "R"); //South Africa Rand 
		// KRW is likewise put a second time, leaving a single entry.
		currencySymbols.put("KRW", "?"); //Korea (South) Won 
		currencySymbols.put("LKR", "?"); //Sri Lanka Rupee 
		currencySymbols.put("SEK", "kr"); //Sweden Krona 
		// For CHF, the code itself is stored as the symbol.
		currencySymbols.put("CHF", "CHF"); //Switzerland Franc 
		currencySymbols.put("SRD", "$"); //Suriname Dollar 
		currencySymbols.put("SYP", "£"); //Syria Pound 
		currencySymbols.put("TWD", "NT$"); //Taiwan New Dollar 
		currencySymbols.put("THB", "?"); //Thailand Baht 
		currencySymbols.put("TTD", "TT$"); //Trinidad and Tobago Dollar 
		currencySymbols.put("TRY", ""); //Turkey Lira 
		// TRL and TRY are separate keys. A lookup returns only what is stored under the exact code
		// given.
		currencySymbols.put("TRL", "?"); //Turkey Lira 
		currencySymbols.put("TVD", "$"); //Tuvalu Dollar 
		currencySymbols.put("UAH", "?"); //Ukraine Hryvna 
		currencySymbols.put("GBP", "£"); //United Kingdom Pound 
		// Keys are matched case-sensitively, so a lower-case code finds nothing.
		currencySymbols.put("USD", "$"); //United States Dollar 
		currencySymbols.put("UYU", "$U"); //Uruguay Peso 
		currencySymbols.put("UZS", "??"); //Uzbekistan Som 
		currencySymbols.put("VEF", "Bs"); //Venezuela Bolivar Fuerte 
		currencySymbols.put("VND", "?"); //Viet Nam Dong 
		currencySymbols.put("YER", "?"); //Yemen Rial 
		currencySymbols.put("ZWD", "Z$"); //Zimbabwe Dollar 
	}

}
