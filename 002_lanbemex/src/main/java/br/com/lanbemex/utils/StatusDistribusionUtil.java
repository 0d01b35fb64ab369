package br.com.lanbemex.utils;

/**
 * Holds the four status strings: confirmed, cancelled, failed and timeout.
 */
public class StatusDistribusionUtil {
    public static final String STATUS_CONFIRMADO = "confirmed";
    public static final String STATUS_CANCELADO = "cancelled";
    public static final String STATUS_ERRO = "failed";
    public static final String STATUS_TIMEOUT = "timeout";
}
