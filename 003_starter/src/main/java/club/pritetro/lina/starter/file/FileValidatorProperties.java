package club.pritetro.lina.starter.file;

import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

import lombok.Data;

/**
 * 文件验证器配置项
 */
@Data
@Validated
@ConfigurationProperties("lina.file")
public class FileValidatorProperties {

    /**
     * 允许的文件类型列表
     */
    private Set<String> allowedMimeTypes = Set.of("image/jpeg", "image/png");

    /**
     * 允许的文件最大尺寸
     */
    private long maxSize = 1048576;

}
