// Stand-in for a library type (compile only): the transport work initializer (event store in b, scheduler in c).
package v;

public abstract class m_2 {
    public Object b;
    public Scheduler c;

    public interface Scheduler {
        void a(p.j context, int attempt, boolean force);
    }
}
