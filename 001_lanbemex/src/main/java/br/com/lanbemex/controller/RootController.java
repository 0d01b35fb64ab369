/*
 * Answers GET / with a JSON map holding the application name and, when build metadata is
 * available, its app version; the root path is open in the security chain, so no credentials are
 * needed.
 */
package br.com.lanbemex.controller;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.info.BuildProperties;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
public class RootController {

	@Value("${spring.application.name}")
	private String application;

	@Autowired(required = false)
	private BuildProperties buildProperties;

	/**
	 * @return O nome da aplicação e a versão
	 */
	@GetMapping(produces = { MediaType.APPLICATION_JSON_VALUE })
	public ResponseEntity<?> info() throws Exception {
		Map<String, Object> map = new HashMap<>();
		map.put("application", application);

		// The bean is optional; a missing bean or a blank version.app entry just omits the key,
		// e.g. {"application":"svc"} instead of {"application":"svc","versao":"1.4.0"}.
		if (buildProperties != null) {
			String versionapp = buildProperties.get("version.app");
			if (StringUtils.isNotBlank(versionapp))
				map.put("versao", versionapp);
		}

		return ResponseEntity.ok().body(map);
	}

}
