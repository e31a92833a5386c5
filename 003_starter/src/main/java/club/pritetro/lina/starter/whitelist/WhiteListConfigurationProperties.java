/*
 * Holds entries bound from lina.allowed.whites, each pairing a url with a cidr string.
 */
package club.pritetro.lina.starter.whitelist;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@ConfigurationProperties("lina.allowed")
public class WhiteListConfigurationProperties {

    List<White> whites;

    /**
     * The builder and both constructors let entries be made in code as well as by binding.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class White {

        String url;
        String cidr;
    }
}
