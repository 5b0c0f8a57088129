/*
 * For each request, reads the terminal header and, when it is non-blank, optionally
 * percent-decodes it. It then picks the mobile or PC feature from the kind header and answers 403
 * with a JSON message when that feature is off. Otherwise it binds the trimmed name to
 * TerminalContext for the rest of the chain. The finally block clears the context after every
 * request passed down the chain, including those without a terminal header.
 */
package com.landabex.backend.config;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Binds the {@link TerminalContext} from the {@code X-Daman-Terminal} header.
 *
 * <p>When {@code X-Daman-Terminal-Encoding: percent} is sent, the header value
 * is percent-decoded before binding; otherwise it is used verbatim.
 *
 * <p>A terminal-tagged request is rejected with 403 when the feature matching
 * its {@code X-Daman-Terminal-Kind} (mobile POS or POS terminals) is not enabled.
 */
@Component
public class TerminalContextFilter extends OncePerRequestFilter {

    public static final String HEADER_NAME = "X-Daman-Terminal";
    public static final String KIND_HEADER_NAME = "X-Daman-Terminal-Kind";
    public static final String ENCODING_HEADER_NAME = "X-Daman-Terminal-Encoding";
    public static final String ENCODING_PERCENT = "percent";
    public static final String KIND_MOBILE = "mobile";
    public static final String KIND_PC = "pc";

    private final PackagedClientFeatures clientFeatures;

    /**
     * Decodes a possibly-percent-encoded terminal-name header value.
     * A value that fails to decode is used verbatim.
     */
    private static String decodeTerminalName(String value, String encodingHeader) {
        if (value == null) return null;
        // Example: with encoding "PERCENT", "Caf%C3%A9" decodes to "Café"; without the encoding
        // header the same string is bound unchanged. URLDecoder also turns "+" into a space.
        if (!ENCODING_PERCENT.equalsIgnoreCase(encodingHeader)) return value;
        try {
            return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ignored) {
            return value;
        }
    }

    public TerminalContextFilter(PackagedClientFeatures clientFeatures) {
        this.clientFeatures = clientFeatures;
    }

    /**
     * Only "mobile" (trimmed, any case) counts as mobile; any other or missing kind is checked
     * against the PC terminals feature.
     */
    private static boolean isMobileKind(String kindHeader) {
        return kindHeader != null && KIND_MOBILE.equalsIgnoreCase(kindHeader.trim());
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request,
                                     HttpServletResponse response,
                                     FilterChain filterChain) throws ServletException, IOException {
        String terminal = request.getHeader(HEADER_NAME);
        // Requests without the header skip the license check entirely and go straight to the
        // chain.
        if (terminal != null && !terminal.isBlank()) {
            terminal = decodeTerminalName(terminal, request.getHeader(ENCODING_HEADER_NAME));
            // The kind header selects which license axis gates the request.
            boolean mobile = isMobileKind(request.getHeader(KIND_HEADER_NAME));
            boolean licensed = mobile ? clientFeatures.isMobilePosEnabled()
                                      : clientFeatures.isPosTerminalsEnabled();
            if (!licensed) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("application/json");
                response.setCharacterEncoding(StandardCharsets.UTF_8.name());
                response.getWriter().write(mobile
                        ? "{\"message\":\"Mobile POS is not enabled for this business\"}"
                        : "{\"message\":\"POS Terminals is not enabled for this business\"}");
                // Returning here skips the chain, so nothing downstream runs and no context was
                // bound that would need clearing.
                return;
            }
            // Bound before the chain so that downstream code on the same thread can read the
            // trimmed, decoded name.
            TerminalContext.set(terminal.trim());
        }
        try {
            filterChain.doFilter(request, response);
        } finally {
            // Clearing in finally stops a value from carrying over to the next request served on a
            // pooled thread, even when the chain throws.
            TerminalContext.clear();
        }
    }

}
