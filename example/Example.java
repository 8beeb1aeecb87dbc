package example;

import zenroren.nexp.api.ExpCompletion;
import zenroren.nexp.api.ExpEngine;
import zenroren.nexp.api.ExpProgram;
import zenroren.nexp.api.ExpScope;

import java.util.Map;

/**
 * A first use of nexp: compile one expression over a small API, evaluate it by position and by
 * name, and ask for completions. Run it after the build with
 * {@code java -cp target/classes example/Example.java}.
 */
public class Example {

    /** The API the expression may touch: everything public in package {@code example}. */
    public static class Particle {
        private double mass;

        public Particle(double mass) {
            this.mass = mass;
        }

        public double getMass() {
            return mass;
        }

        public void setMass(double mass) {
            this.mass = mass;
        }

        public double kinetic(double speed) {
            return mass * speed * speed / 2;
        }
    }

    /** Imported statically: G becomes a constant and toKilo a function. */
    public static class Units {
        public static final double G = 9.81;

        public static double toKilo(double value) {
            return value / 1000;
        }
    }

    static double speed = 3;

    public static void main(String[] args) {
        var engine = new ExpEngine("example").importStatic(Units.class);
        var particle = new Particle(2);
        var scope = new ExpScope()
                .input(double.class, "height", "h")      // eval's first argument, also named h
                .supplied(Particle.class, () -> particle, "p")
                .number("speed", () -> speed);           // read again at every eval

        // With h = 100, mass 2 and speed 3 this is (2 * 9.81 * 100 + 2 * 3 * 3 / 2) / 1000 = (1962
        // + 9) / 1000 = 1.971.
        ExpProgram energy = engine.compile("toKilo(p.mass * G * h + p.kinetic(speed))", scope);
        System.out.println("energy at 100 m:  " + energy.evalDouble(100.0) + " kJ");
        // These changes after compile still reach the program, because the particle supplier and
        // the speed number are read again at every eval.
        speed = 50;
        particle.setMass(4);
        // Now (4 * 9.81 * 10 + 4 * 50 * 50 / 2) / 1000 = (392.4 + 5000) / 1000 = 5.3924.
        System.out.println("energy at 10 m:   " + energy.evalDouble(Map.of("h", 10.0)) + " kJ");
        System.out.println("members used:     " + energy.usedMembers());

        System.out.println("completions after 'p.':");
        // The caret at 2 is the end of "p.", so the completions are the particle's members.
        for (ExpCompletion c : engine.complete("p.", 2, scope)) {
            System.out.println("  " + c.label() + " : " + c.type());
        }
    }
}
