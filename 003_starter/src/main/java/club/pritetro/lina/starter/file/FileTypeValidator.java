package club.pritetro.lina.starter.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.tika.Tika;
import org.springframework.web.multipart.MultipartFile;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FileTypeValidator {

  private final Set<String> allowedTypes;
  private final long maxSize;

  /**
   * Validates the file. Returns {@code true} if the file does not exceed the
   * maximum size and its detected MIME type matches one of the allowed types.
   */
  public boolean validate(MultipartFile file) throws IOException {
    // A file exactly maxSize bytes long is accepted; only larger files are rejected before any
    // content is read.
    if (file.getSize() > maxSize) {
      return false;
    }

    try (final InputStream inputStream = file.getInputStream()) {
      // mark the first 512kB so the stream can be rewound after detection
      if (inputStream.markSupported()) {
        inputStream.mark(1024 * 512);
      }

      // only the leading bytes of the input stream are read in order to detect
      // the MIME type; content further inside the stream is not inspected.
      var mimeType = new Tika().detect(inputStream);

      // rewind the stream to the marked position.
      if (inputStream.markSupported()) {
        inputStream.reset();
      }

      // patterns ending in "/*" match any subtype, others must match exactly.
      return allowedTypes.stream().anyMatch(pattern -> {
        if (pattern.endsWith("/*")) {
          return mimeType.startsWith(pattern.replace("/*", "/"));
        }
        return mimeType.equals(pattern);
      });
    }
  }
}
