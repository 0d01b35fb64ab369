/*
 * Price arithmetic on BigDecimal values held at two decimal places. It converts integer amounts,
 * splits totals, applies percentage rates with compound instalment interest, sums values and
 * formats them as Brazilian currency.
 */
package br.com.lanbemex.utils;

import jakarta.annotation.Nonnull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class PrecoUtil {
	public static final int SCALE = 2;

	public static BigDecimal transformarPrecoDistribusionToPrecoTotal(Long precoDistribusion) {
		final int DIVISOR = 100;
		// Divides by 100 with HALF_UP, so 1005 becomes 10.05. The second rounding only fixes the
		// scale.
		return new BigDecimal(precoDistribusion).divide(new BigDecimal(DIVISOR), SCALE, RoundingMode.HALF_UP)
				.setScale(SCALE, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal transformarPrecoTotalEmPrecoDividido(final BigDecimal precoTotal,
			final Integer numeroDeDivisao) {
		return transformarPrecoTotalEmPrecoDividido(precoTotal, new BigDecimal(numeroDeDivisao));
	}

	public static BigDecimal transformarPrecoTotalEmPrecoDividido(final BigDecimal precoTotal,
			final BigDecimal numeroDeDivisao) {
		// A zero divisor throws ArithmeticException. For example, 10.00 divided by 3 gives 3.33.
		return precoTotal.divide(numeroDeDivisao, SCALE, RoundingMode.HALF_EVEN).setScale(SCALE, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal obterPrecoTaxaBilhete(@Nonnull BigDecimal preco, @Nonnull BigDecimal taxa) {
		return preco.multiply(toPercent(taxa)).setScale(SCALE, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal toPercent(BigDecimal taxa) {
		final int DIVISOR = 100;
		// Keeps four decimals, so a rate of 2.5 becomes 0.0250.
		return taxa.divide(new BigDecimal(DIVISOR), SCALE + 2, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal obterPrecosSomados(@Nonnull BigDecimal... precos) {
		// An empty argument list returns 0.00.
		return Arrays.stream(precos).reduce(BigDecimal::add).orElse(BigDecimal.ZERO).setScale(SCALE, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal obterPrecoTotalReservaComTaxa(final BigDecimal preco, final BigDecimal taxa,
			final Integer numeroDeParcelamento) {
		return obterPrecoTotalParcelaComTaxa(preco, taxa, numeroDeParcelamento)
				.multiply(new BigDecimal(numeroDeParcelamento)).setScale(SCALE, RoundingMode.HALF_EVEN);
	}

	public static BigDecimal obterPrecoTotalParcelaComTaxa(final BigDecimal preco, final BigDecimal taxa,
			final Integer numeroDeParcelamento) {
		BigDecimal total = preco;
		// A single instalment returns the price unchanged. With n instalments the price is
		// multiplied by (1 + rate)^n and then divided by n. For example, 100 at 10% over 2
		// instalments gives 121.00 / 2 = 60.50 per instalment, and the reservation total is
		// 121.00.
		if (!numeroDeParcelamento.equals(1)) {
			total = PrecoUtil.toPercent(taxa).add(BigDecimal.ONE).pow(numeroDeParcelamento).multiply(preco)
					.setScale(SCALE, RoundingMode.HALF_EVEN);
		}
		return total.divide(BigDecimal.valueOf(numeroDeParcelamento), SCALE, RoundingMode.HALF_EVEN);
	}

	public static String valorMoeda(BigDecimal valor) {
		NumberFormat num = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
		// A null value formats as zero in Brazilian reais.
		return num.format(Objects.requireNonNullElse(valor, BigDecimal.ZERO));
	}
}
