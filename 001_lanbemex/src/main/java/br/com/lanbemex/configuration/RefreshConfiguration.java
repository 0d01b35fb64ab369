package br.com.lanbemex.configuration;

import jakarta.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.refresh.ContextRefresher;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.Scheduled;

/**
 * Atualiza as configurações do microsserviço sem a necessidade de efetuar um restart, usando o Springboot Config Server
 *
 */
@Configuration
public class RefreshConfiguration {

	/** Logger */
	private static final Logger log = LoggerFactory.getLogger(RefreshConfiguration.class);

	@Resource
	private ContextRefresher contextRefresher;

	/**
	 * Runs every five minutes unless cron.refresh overrides it. Each run re-reads the environment
	 * and rebuilds refresh-scoped beans, so no restart is needed.
	 */
	@Scheduled(cron = "${cron.refresh:0 0/5 * * * *}")
	public void refresh() {
		log.debug("[**] Calling Refresh");
		contextRefresher.refresh();
	}

}
