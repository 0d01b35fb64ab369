/*
 * Carries the fields of an error response; Jackson omits every null field when serializing, so a
 * builder can set only the fields that apply to a given error.
 */
package br.com.lanbemex.handler.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomErrorDTO {

    private LocalDateTime timestamp;

    private Integer status;

    private String error;

    private Class<?> exception;

    private String message;

    private String id;

}
