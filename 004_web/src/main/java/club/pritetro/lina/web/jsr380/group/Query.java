package club.pritetro.lina.web.jsr380.group;

/* 
 * query group.
 */
public interface Query { }
