/*
 * Registers a FileTypeValidator bean only when Tika is on the classpath, passing it the allowed
 * MIME types and size limit bound from the lina.file properties.
 */
package club.pritetro.lina.starter.file;

import org.apache.tika.Tika;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 文件验证器自动装配
 */
@Configuration
@ConditionalOnClass({Tika.class})
@EnableConfigurationProperties(FileValidatorProperties.class)
public class FileValidatorAutoConfiguration {

    @Bean
    FileTypeValidator fileTypeValidator(FileValidatorProperties properties) {
        // Unset properties fall back to JPEG and PNG only, with at most 1048576 bytes (1 MiB).
        return new FileTypeValidator(properties.getAllowedMimeTypes(), properties.getMaxSize());
    }
}
