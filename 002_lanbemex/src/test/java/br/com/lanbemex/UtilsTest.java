/*
 * Unit tests, with no Spring context, for the static helpers that handle payment parameters,
 * prices and dates. Each assertion pins a concrete input to its expected output, so the expected
 * values document the rounding, scale, locale and parsing rules these helpers keep.
 */
package br.com.lanbemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.lanbemex.beans.parametros.ParametrosDTO;
import br.com.lanbemex.beans.parametros.ParametrosPagamentoEnum;
import br.com.lanbemex.beans.parametros.ParametrosUtil;
import br.com.lanbemex.exception.BusinessException;
import br.com.lanbemex.utils.DateUtil;
import br.com.lanbemex.utils.PrecoUtil;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void parametrosPorTipo() throws BusinessException {
        final List<ParametrosDTO> params = List.of(new ParametrosDTO("NUMERO_DE_PARCELAS", "12"),
                new ParametrosDTO("TAXA_DE_PARCELAMENTO", "2,5"));
        assertEquals("12", ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS));
        assertEquals(12, ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS, Integer.class));
        assertEquals(12L, ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS, Long.class));
        assertEquals(12f, ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS, Float.class));
        // Text that is not "true" converts to false rather than failing.
        assertEquals(false, ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS, Boolean.class));
        assertEquals(new BigDecimal("2.5"), ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.TAXA_DE_PARCELAMENTO, BigDecimal.class));

        // A key absent from the list raises BusinessException naming the key, and so does asking
        // for a type with no conversion, such as Double.
        assertEquals("Chave VALOR_MINIMO_PARCELAMENTO nao foi localizada nos parametros.", assertThrows(BusinessException.class,
                () -> ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.VALOR_MINIMO_PARCELAMENTO)).getMessage());
        assertThrows(BusinessException.class,
                () -> ParametrosUtil.getValorParametro(params, ParametrosPagamentoEnum.NUMERO_DE_PARCELAS, Double.class));
    }

    @Test
    void precosJurosEArredondamento() {
        // 12345 becomes 123.45, so the input is read as hundredths.
        assertEquals(new BigDecimal("123.45"), PrecoUtil.transformarPrecoDistribusionToPrecoTotal(12345L));
        // 100.00 split into 3 gives 33.333…, kept at two decimals as 33.33.
        assertEquals(new BigDecimal("33.33"), PrecoUtil.transformarPrecoTotalEmPrecoDividido(new BigDecimal("100.00"), 3));
        assertEquals(new BigDecimal("20.00"), PrecoUtil.obterPrecoTaxaBilhete(new BigDecimal("200.00"), BigDecimal.TEN));
        // 2.5 percent becomes 0.0250, a factor with four decimals.
        assertEquals(new BigDecimal("0.0250"), PrecoUtil.toPercent(new BigDecimal("2.5")));
        assertEquals(new BigDecimal("0.00"), PrecoUtil.obterPrecosSomados());
        // With no arguments the sum is 0.00; 1.005 + 2 = 3.005 must come out as 3.00, not 3.01.
        assertEquals(new BigDecimal("3.00"), PrecoUtil.obterPrecosSomados(new BigDecimal("1.005"), new BigDecimal("2")));
        // One installment leaves the price unchanged. For 3 at 2%, the expected 35.37 agrees with
        // 100 × 1.02³ = 106.1208 divided by 3.
        assertEquals(new BigDecimal("100.00"), PrecoUtil.obterPrecoTotalParcelaComTaxa(new BigDecimal("100"), new BigDecimal("2"), 1));
        assertEquals(new BigDecimal("35.37"), PrecoUtil.obterPrecoTotalParcelaComTaxa(new BigDecimal("100"), new BigDecimal("2"), 3));
        // The reservation total is 3 × 35.37 = 106.11, not 106.1208 rounded to 106.12.
        assertEquals(new BigDecimal("106.11"), PrecoUtil.obterPrecoTotalReservaComTaxa(new BigDecimal("100"), new BigDecimal("2"), 3));
        // The Brazilian currency format may put a non-breaking space after the symbol, so it is
        // normalised before comparing. A null value formats as R$ 0,00.
        assertEquals("R$ 1.234,50", PrecoUtil.valorMoeda(new BigDecimal("1234.5")).replace('\u00a0', ' '));
        assertEquals("R$ 0,00", PrecoUtil.valorMoeda(null).replace('\u00a0', ' '));
    }

    @Test
    void datasPreenchidasFormatadasEComparadas() {
        // The same pattern must parse a date without a time, giving midnight, as well as a date
        // with hours and minutes.
        final Date dia = DateUtil.getDataHoraFormatada(DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA, "05/03/2024");
        final Date hora = DateUtil.getDataHoraFormatada(DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA, "05/03/2024 10:30");
        assertEquals("2024-03-05 00:00:00", DateUtil.getDataHoraFormatada(DateUtil.FORMATO_YYYY_MM_DD_HH_MM_SS, dia));
        assertEquals("2024-03-05 10:30:00", DateUtil.getDataHoraFormatada(DateUtil.FORMATO_YYYY_MM_DD_HH_MM_SS, hora));
        assertEquals("2024-03-05 10:30", DateUtil.getDataHoraFormatadaToString("yyyy-MM-dd HH:mm",
                DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA, "05/03/2024 10:30"));
        // Text that cannot be parsed, or empty text, yields null instead of an exception.
        assertNull(DateUtil.getDataHoraFormatada(DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA, "ontem"));
        assertNull(DateUtil.getDataHoraFormatada(DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA, ""));
        assertNull(DateUtil.formatDate("ontem", DateUtil.FORMATO_YYYY_MM_DD));
        assertEquals(dia, DateUtil.formatDate("2024-03-05", DateUtil.FORMATO_YYYY_MM_DD));
        // Passing through the dd/MM/yyyy pattern drops the time of day, leaving midnight.
        assertEquals(dia, DateUtil.getDataHoraFormatadaToDate(DateUtil.FORMATO_DD_MM_YYYY_BARRA, hora));

        assertEquals(dia, DateUtil.diaComPrimeiraHoraDoDia(hora));
        // The end of the day is 23:59:59 on the same date.
        assertEquals("05/03/2024 23:59:59", DateUtil.getDataHoraFormatada(DateUtil.FORMATO_DIA_MM_AA_HH_MM_SS_BARRA,
                DateUtil.diaComUltimaHoraDoDia(hora)));
        // Adding 10 hours and then 30 minutes to midnight gives 10:30, and subtracting them brings
        // it back.
        assertEquals(hora, DateUtil.adicionaMinutosData(DateUtil.somarHorasaData(dia, 10), 30));
        assertEquals(dia, DateUtil.somarMinutosData(DateUtil.disminuirFechaMenosHoras(hora, 10), -30));
        // Comparison returns -1 when the first date is earlier and 0 when the two are equal.
        assertEquals(-1, DateUtil.compararDatasDateTime(dia, hora));
        assertEquals(0, DateUtil.compararDatasDateTime(hora, hora));
    }
}
