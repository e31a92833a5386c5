/*
 * Drives a login through MockMvc with a wrong and then a correct password. It then uses the
 * returned token cookie to read the current user and to be refused an admin-only endpoint.
 */
package club.pritetro.lina.example;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.cookie;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import jakarta.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole application context starts, with lina.monitor.chain turned off.
 */
@SpringBootTest(properties = "lina.monitor.chain.enabled=false")
@AutoConfigureMockMvc
class ExampleApplicationTest {

	@Autowired
	MockMvc mvc;

	@Test
	void logsInAndAnswersTheUser() throws Exception {
		mvc.perform(post("/login").param("name", "alice").param("password", "wrong")).andExpect(status().isUnauthorized());
		// A successful login must set a refreshToken cookie. The token cookie is kept for the
		// later requests.
		Cookie token = mvc.perform(post("/login").param("name", "alice").param("password", "alice-secret"))
				.andExpect(status().isOk()).andExpect(cookie().exists("refreshToken")).andReturn().getResponse().getCookie("token");
		mvc.perform(get("/me").cookie(token)).andExpect(status().isOk()).andExpect(jsonPath("$.userName").value("alice"));
		// Alice has the user role but not admin, so the role check answers 403.
		mvc.perform(get("/admin").cookie(token)).andExpect(status().isForbidden());
	}
}
