/*
 * Converts dates to and from text with SimpleDateFormat patterns and moves or clamps Date values
 * with Calendar. All calls use the default time zone and locale. A new formatter is created on
 * every call, so no formatter state is shared between threads. The string parser pads short inputs
 * before parsing, and both format helpers return null instead of throwing on failure. The two-step
 * helpers chain these parse and format helpers.
 */
package br.com.lanbemex.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {
	public static String getDataHoraFormatadaToString(String formato, String formatoStringData, String data) {
		// Parses with the source pattern, then formats with the target pattern. A null result at
		// either step comes back as null.
		return getDataHoraFormatada(formato, getDataHoraFormatada(formatoStringData, data));
	}

	public static final String FORMATO_HH_MM = "HH:mm";

	public static final String FORMATO_HH_MM_SS = "HH:mm:ss";

	public static final String FORMATO_DIA_MM_AA_HH_MM_SS_BARRA = "dd/MM/yyyy HH:mm:ss";

	public static final String FORMATO_DIA_MM_AA_HH_MM = "dd/MM/yyyy HH:mm";

	public static final String FORMATO_DIA_MM_AA_HH_MM_SS_TRACO = "dd-MM-yyyy HH:mm:ss";

	public static final String FORMATO_DIA_MM_AA_HH_MM_SS_SSS_TRACO = "dd-MM-yyyy HH:mm:ss:SSS";

	public static final String FORMATO_DIA_MM_AA_HH_MM_SS_TRACO_SEM_ESPACO = "dd-MM-yyyy-HH:mm:ss";

	public static final String FORMATO_DIA_MM_AA_HH_MM_SS_SSS_TRACO_SEM_ESPACO = "dd-MM-yyyy-HH:mm:ss.SSS";

	public static final String FORMATO_ANO_MM_DIA_HH_MM_SS_TRACO = "yyyy-MM-dd HH:mm:ss";

	public static final String FORMATO_ANO_MM_DIA_HH_MM_SS_BARRA = "yyyy/MM/dd HH:mm:ss";

	public static final String FORMATO_DD_MM_AA_TRACO = "dd-MM-yyyy";

	public static final String FORMATO_YY_MM_DIA = "yyyyMMdd";

	public static final String FORMATO_Y_MM_DIA = "yyMMdd";

	public static final String FORMATO_ANO_YY = "yy";

	public static final String FORMATO_MES_MM = "MM";

	public static final String FORMATO_YYYY_MM_DD = "yyyy-MM-dd";
	
	public static final String FORMATO_DD_MM_YYYY_BARRA = "dd/MM/yyyy";

	public static final String FORMATO_YYYY_MM_DD_T_HH_MM = "yyyy-MM-dd'T'HH:mm";

	public static final String FORMATO_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

	public static final String FORMATO_YYYY_MM_DD_HH_MM_SS_SSS_Z = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public static final String FORMATO_YYYY_MM_DD_HH_MM_SS_SSS_Z_SEMASPAS = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/**
	 * Formatting and then reparsing with the same pattern drops every field the pattern lacks.
	 * With "yyyy-MM-dd", for example, the time becomes midnight.
	 */
	public static Date getDataHoraFormatadaToDate(String formato, Date data) {
		return getDataHoraFormatada(formato, getDataHoraFormatada(formato, data));
	}

	public static Date getDataHoraFormatada(String formato, String data) {
		try {
			// A null or empty input returns null without trying to parse.
			if (data == null || data.length() == 0)
				return null;
			// A 10-character date-only value gets " 00:00:00" appended. Other values shorter than
			// 19 characters, such as a 16-character "dd/MM/yyyy HH:mm" value, get ":00". Parsing
			// reads from the start, so padding beyond the pattern is ignored.
			if (data.length() == 10) {
				data += " 00:00:00";
			} else {
				if (data.length() < 19) {
					data += ":00";
				}
			}
			return new SimpleDateFormat(formato).parse(data);
		} catch (Exception e) {
			return null;
		}
	}

	public static String getDataHoraFormatada(String formato, Date data) {
		try {
			// A null date gives null. An invalid pattern throws from the constructor, which is
			// caught, printed, and turned into null.
			if (data == null)
				return null;
			return new SimpleDateFormat(formato).format(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	public static Date diaComPrimeiraHoraDoDia(Date dia) {
		// Uses the default time zone. The six-argument set leaves milliseconds untouched, so they are
		// set to 0 separately.
		GregorianCalendar auxDataInicio = (GregorianCalendar) GregorianCalendar.getInstance();
		auxDataInicio.setTime(dia);
		auxDataInicio.set(auxDataInicio.get(Calendar.YEAR), auxDataInicio.get(Calendar.MONTH),
				auxDataInicio.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		auxDataInicio.set(Calendar.MILLISECOND, 0);
		return auxDataInicio.getTime();
	}

	@SuppressWarnings("deprecation")
	public static Date diaComUltimaHoraDoDia(Date dia) {
		GregorianCalendar auxDataFinal = (GregorianCalendar) GregorianCalendar.getInstance();
		auxDataFinal.setTime(dia);
		// Sets 23:59:59 on the same day. The millisecond field is left as it was in the input.
		auxDataFinal.set(auxDataFinal.get(Calendar.YEAR), auxDataFinal.get(Calendar.MONTH),
				auxDataFinal.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		return auxDataFinal.getTime();
	}

	public static Date somarHorasaData(Date data, int horasSomadas) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		// Calendar.add carries across day, month and year boundaries, and a negative value moves
		// the date back.
		c.add(Calendar.HOUR_OF_DAY, horasSomadas);
		return c.getTime();
	}

	/**
	 * Compara duas datas sendo 0 as datas iguais
	 */
	public static int compararDatasDateTime(Date d1, Date d2) {
		GregorianCalendar g1 = (GregorianCalendar) GregorianCalendar.getInstance();
		g1.setTime(d1);

		GregorianCalendar g2 = (GregorianCalendar) GregorianCalendar.getInstance();
		g2.setTime(d2);

		// The result is negative when d1 is earlier, zero when both are the same instant, and
		// positive when d1 is later. Milliseconds are included.
		return g1.compareTo(g2);
	}

	/**
	 * Somará ou reduzirá minutos a uma Data
	 * 
	 * @return Date
	 */
	public static Date adicionaMinutosData(Date unaFecha, int minutos) {
		Calendar c = Calendar.getInstance();
		c.setTime(unaFecha);
		c.add(Calendar.MINUTE, minutos);
		return c.getTime();
	}

	public static Date disminuirFechaMenosHoras(Date unaFecha, int unasHoras) {
		Calendar c = Calendar.getInstance();
		c.setTime(unaFecha);
		// The hours are negated, so a positive argument moves the date back and a negative one
		// moves it forward.
		c.add(Calendar.HOUR_OF_DAY, unasHoras * -1);
		return c.getTime();
	}

	public static Date somarMinutosData(Date unaFecha, int unosMins) {
		Calendar c = Calendar.getInstance();
		c.setTime(unaFecha);
		// Behaves the same as adicionaMinutosData.
		c.add(Calendar.MINUTE, unosMins);
		return c.getTime();
	}

	public static Date formatDate(String data, String formato) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(formato);
		try {
			// No padding is applied here, unlike getDataHoraFormatada. A ParseException is printed
			// and gives null. A null string is not caught.
			return dateFormat.parse(data);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return null;
	}
}
