/*
 * Serves GET /doc by returning the view name "graphiql" for the template resolver to render.
 */
package br.com.lanbemex.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;

@Controller
public class DocGraphqlController {

    @GetMapping(value = "/doc")
    public String docGraphql() {
        return "graphiql";
    }

}
